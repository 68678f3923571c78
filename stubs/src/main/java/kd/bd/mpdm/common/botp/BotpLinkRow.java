/*
 * Stand-in for the host platform's BotpLinkRow: links entry tid of bill tbillId to entry sid of
 * source bill sbillId; seq is the linked entry's 1-based row number.
 */
package kd.bd.mpdm.common.botp;

public class BotpLinkRow {

    int seq;
    long tbillId;
    long tid;
    long sbillId;
    long sid;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTbillId(long tbillId) {
        this.tbillId = tbillId;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setSbillId(long sbillId) {
        this.sbillId = sbillId;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }
}
