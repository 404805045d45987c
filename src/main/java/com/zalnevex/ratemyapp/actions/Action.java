package com.zalnevex.ratemyapp.actions;

/**
 * What the rating dialog's positive button does.
 */
public interface Action {
    void execute();
}
