/*
 * Stand-in for the host platform's SimpleBotpLinkFixUtils: writes each link row as a row of the
 * linked entry's "<entryKey>_lk" collection (seq, sbillid, sid) in the bill it links from, and
 * saves that bill. The stand-in always saves, whatever the flag.
 */
package kd.bd.mpdm.common.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SimpleBotpLinkFixUtils {

    public static void fixBotpLink(List<BotpLink> links, boolean flag) {
        for (BotpLink link : links) {
            for (BotpLinkRow row : link.entryLinkRows) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.tbillId, link.entityNumber);
                if (bill == null) {
                    continue;
                }
                for (DynamicObject entry : bill.getDynamicObjectCollection(link.entryKey)) {
                    if (entry.getLong("id") == row.tid) {
                        DynamicObject lk = entry.getDynamicObjectCollection(link.entryKey + "_lk").addNew();
                        lk.set("seq", row.seq);
                        lk.set("sbillid", row.sbillId);
                        lk.set("sid", row.sid);
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }
}
