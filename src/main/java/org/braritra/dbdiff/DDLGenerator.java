package org.braritra.dbdiff;

import java.util.List;

/**
 * This handler generates the DDL statements necessary to go from one database to the other.
 * <p>
 * Implementations can extend {@link AbstractDDLGenerator}.
 */
public interface DDLGenerator {

    /**
     * Computes the necessary DDL statements to migrate from one database to the other.
     *
     * @return DDL statements necessary to achieve migration
     */
    List<String> generate();

    /**
     * Disables the generation of CREATE and ADD statements.
     *
     * @return this generator
     */
    DDLGenerator disableAdd();

    /**
     * Disables the generation of CREATE and ADD statements, DROP and REMOVE statements, and REVERT statements.
     *
     * @return this generator
     */
    DDLGenerator disableAll();

    /**
     * Disables the generation of DROP and REMOVE statements.
     *
     * @return this generator
     */
    DDLGenerator disableRemove();

    /**
     * Disables the generation of REVERT statements.
     *
     * @return this generator
     */
    DDLGenerator disableRevert();

    /**
     * Enables the generation of CREATE and ADD statements.
     *
     * @return this generator
     */
    DDLGenerator enableAdd();

    /**
     * Enables the generation of CREATE and ADD statements, DROP and REMOVE statements, and REVERT statements.
     *
     * @return this generator
     */
    DDLGenerator enableAll();

    /**
     * Enables the generation of DROP and REMOVE statements.
     *
     * @return this generator
     */
    DDLGenerator enableRemove();

    /**
     * Enables the generation of REVERT statements.
     *
     * @return this generator
     */
    DDLGenerator enableRevert();

}
