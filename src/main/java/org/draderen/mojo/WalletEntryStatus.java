/*
 * Lists the four lifecycle states of a wallet entry and parses them from text without regard to
 * case or surrounding spaces.
 */
package org.draderen.mojo;

import java.util.Locale;

/**
 * The status of a wallet entry.
 *
 */
public enum WalletEntryStatus {
    Unused,
    Active,
    Archived,
    Spent;

    /**
     * For example, " active " becomes "ACTIVE" and matches Active. Null or unknown text returns
     * null instead of throwing as valueOf would. The ENGLISH locale keeps case mapping independent
     * of the platform locale.
     */
    public static WalletEntryStatus parse(String status) {
        if (status == null) {
            return null;
        }
        status = status.trim().toUpperCase(Locale.ENGLISH);
        for (WalletEntryStatus wes : WalletEntryStatus.values()) {
            if (status.equals(wes.name().toUpperCase(Locale.ENGLISH))) {
                return wes;
            }
        }
        return null;
    }
}
