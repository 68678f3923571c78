/*
 * Stand-in for the host platform's BotpLink: link rows from the entries of one entity (the
 * linking bill) to the entries of a source entity.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;

public class BotpLink {

    final String entityNumber;
    final String entryKey;
    List<BotpLinkRow> entryLinkRows = new ArrayList<>();

    public BotpLink(String entityNumber, String entryKey, String sourceEntityNumber, String sourceEntryKey) {
        this.entityNumber = entityNumber;
        this.entryKey = entryKey;
    }

    public void setEntryLinkRows(List<BotpLinkRow> entryLinkRows) {
        this.entryLinkRows = entryLinkRows;
    }
}
