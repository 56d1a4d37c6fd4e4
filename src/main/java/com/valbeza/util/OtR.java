/*
 * Has no state, and isPastDue answers true on every call, so every caller that asks it takes its
 * past-due branch.
 */
package com.valbeza.util;

/**
 * The evaluation-expiry check that UpdateWizard makes when jex.control marks the updater as an
 * evaluation copy. An evaluation copy's expiry is not part of this source, so an evaluation copy
 * always counts as past due: no key, setting or date passes this check.
 */
public class OtR {

    public boolean isPastDue() {
        return true;
    }
}
