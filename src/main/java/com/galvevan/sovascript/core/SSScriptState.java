/*
 * Stages SSContext reports, from PREPARING to one of three end states.
 */
package com.galvevan.sovascript.core;

public enum SSScriptState {
    PREPARING,
    RUNNING,
    FINISHING,
    FINISHED_SUCCESSFULLY,
    FINISHED_WITH_ERROR,
    TERMINATED
}
