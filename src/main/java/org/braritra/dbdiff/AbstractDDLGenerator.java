/*
 * Holds the diff result and three flags that choose which kinds of DDL statement a subclass's
 * generate should emit. Every toggle returns this so calls can be chained, and the All variants
 * just call the three single toggles.
 */
package org.braritra.dbdiff;

import org.braritra.dbdiff.model.DatabaseDiffResult;

public abstract class AbstractDDLGenerator implements DDLGenerator {

    /**
     * All three flags start false by Java default, so nothing is included until an enable method
     * runs.
     */
    protected boolean includeToAdd;
    protected boolean includeToRemove;
    protected boolean includeToRevert;

    protected DatabaseDiffResult diff;

    /**
     * Stores the result as given; generate reads it later.
     */
    protected AbstractDDLGenerator(DatabaseDiffResult diff) {
        this.diff = diff;
    }

    @Override
    public DDLGenerator disableAdd() {
        includeToAdd = false;

        return this;
    }

    @Override
    public DDLGenerator disableAll() {
        disableAdd();
        disableRemove();

        return disableRevert();
    }

    @Override
    public DDLGenerator disableRemove() {
        includeToRemove = false;

        return this;
    }

    @Override
    public DDLGenerator disableRevert() {
        includeToRevert = false;

        return this;
    }

    @Override
    public DDLGenerator enableAdd() {
        includeToAdd = true;

        return this;
    }

    @Override
    public DDLGenerator enableAll() {
        enableAdd();
        enableRemove();

        return enableRevert();
    }

    @Override
    public DDLGenerator enableRemove() {
        includeToRemove = true;

        return this;
    }

    @Override
    public DDLGenerator enableRevert() {
        includeToRevert = true;

        return this;
    }

}
