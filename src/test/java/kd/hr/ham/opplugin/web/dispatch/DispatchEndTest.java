/*
 * Ending a dispatch: enddispatch on the dispatch relation (ham_dispempposorgrel), single and batch,
 * and its refusals; effect and aftereffect on the end bill (ham_dispatchendbill).
 */
package kd.hr.ham.opplugin.web.dispatch;

import static kd.hr.ham.example.DispatchExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DispatchEndTest {

    private static final String REL = "ham_dispempposorgrel";

    private static final String END = "ham_dispatchendbill";

    /**
     * Its enddate is what aftereffect must leave alone on dispatch bills it skips.
     */
    private DynamicObject bill;

    /**
     * The example's employee goes on every relation and end bill, so refusal messages name that
     * employee.
     */
    private DynamicObject emp;

    @BeforeEach
    void setUp() {
        bill = Fixture.reset();
        emp = bill.getDynamicObject("bb_em_tid");
    }

    private static Date day(int days) {
        // Offsets from today, so day(-30) is thirty days ago; text() formats it as messages and
        // assertEnd compare dates.
        return HRDateTimeUtils.addDays(days, HRDateTimeUtils.getNowDate());
    }

    private static String text(int days) {
        return HRDateTimeUtils.formatDate(day(days));
    }

    private DynamicObject rel(int endDays) {
        // A relation started 30 days ago ending endDays from today; a negative value gives an
        // ended one, as rel(-1) in endRefusals.
        return row(REL, "employee", emp, "startdate", day(-30), "enddate", day(endDays));
    }

    private DynamicObject endBill(DynamicObject rel, String billStatus, String perChgStatus, int endDays) {
        // An end bill on rel with isend false and its end date endDays from today.
        return row(END, "bb_em_tid", emp, "bb_po_tid", rel, "billstatus", billStatus, "isend", false,
            "perchgstatus", perChgStatus, "bb_po_enddate", day(endDays));
    }

    private static DynamicObject[] ends(DynamicObject rel) {
        return BusinessDataServiceHelper.load(END, null, new QFilter[] {new QFilter("bb_po_tid.id", "=", rel.getPkValue())});
    }

    private static List<String> end(String endDate, String actionId, DynamicObject... rels) {
        // Date and action id travel as option variables; every error message of the run comes
        // back.
        OperateOption option = OperateOption.create();
        option.setVariableValue("enddate", endDate);
        option.setVariableValue("affactionId", actionId);
        return Fixture.errors(Fixture.run("enddispatch", REL, option, rels));
    }

    private static void assertEnd(DynamicObject end, int endDays, Object action) {
        // e.g. endDays 10: end date and last work date 10 days ahead, b_effectivedate 11.
        assertEquals(text(endDays), HRDateTimeUtils.formatDate(end.getDate("bb_po_enddate")));
        assertEquals(text(endDays), HRDateTimeUtils.formatDate(end.getDate("lastworkdate")));
        assertEquals(text(endDays + 1), HRDateTimeUtils.formatDate(end.getDate("b_effectivedate")));
        assertEquals(action, end.getDynamicObject("affaction") == null ? null : end.getDynamicObject("affaction").getPkValue());
        assertEquals("D", end.getString("billstatus"));
        assertFalse(end.getBoolean("isend"));
    }

    @Test
    void singleEndMakesNewBillInEffect() {
        DynamicObject action = row("hpfs_chgaction");
        DynamicObject rel = rel(300);
        DynamicObject second = rel(300);
        // Two relations ended with one date and action report no errors, and each gets exactly one
        // end bill in effect.
        assertTrue(end(text(10), action.getPkValue().toString(), rel, second).isEmpty());
        DynamicObject[] ends = ends(rel);
        assertEquals(1, ends.length);
        assertEnd(ends[0], 10, action.getPkValue());
        assertEquals(emp.getPkValue(), ends[0].getDynamicObject("bb_em_tid").getPkValue());
        // 单个结束为每条记录生成结束单
        assertEquals(1, ends(second).length);
        assertEnd(ends(second)[0], 10, action.getPkValue());
    }

    @Test
    void batchEndUpdatesExistingBillAndMakesNewOnes() {
        DynamicObject action = row("hpfs_chgaction");
        DynamicObject withBill = rel(300);
        // withBill already has a draft end bill ending 100 days ahead; without has none.
        DynamicObject existing = endBill(withBill, "A", null, 100);
        DynamicObject without = rel(300);
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchEndDispatch", "1");
        // returnData is JSON keyed by relation primary key: withBill gets 5 days and an empty
        // action, without 20 days and the action.
        option.setVariableValue("returnData", "{\"" + withBill.getPkValue() + "\":{\"enddate\":\"" + text(5)
            + "\",\"affactionId\":\"\"},\"" + without.getPkValue() + "\":{\"enddate\":\"" + text(20)
            + "\",\"affactionId\":\"" + action.getPkValue() + "\"}}");
        assertTrue(Fixture.errors(Fixture.run("enddispatch", REL, option, withBill, without)).isEmpty());
        // The existing bill is rewritten to 5 days with no action and set to D instead of a second
        // one being made.
        assertEquals(1, ends(withBill).length);
        assertEnd(Fixture.load(END, existing), 5, null);
        assertEnd(ends(without)[0], 20, action.getPkValue());
    }

    @Test
    void endRefusals() {
        // good runs beside each refused relation, so the test can see whether it still gets an end
        // bill.
        DynamicObject good = rel(300);
        // 致命错误：整批不执行
        assertEquals(Collections.singletonList("所选人员“张三”外派已终止，无需重复操作。"), end(text(5), "", good, rel(-1)));
        // An end date 31 days ago falls before the relations' start 30 days ago.
        assertEquals(Collections.singletonList("外派结束日期应晚于或等于外派开始日期“" + text(-30) + "”。"),
            end(text(-31), "", good));
        DynamicObject backing = rel(300);
        // A dispatch return bill with backstatus 2 on backing blocks ending it, and its number
        // HQ-1 is in the message.
        row("ham_dispback", "billno", "HQ-1", "bb_po_tid", backing, "backstatus", "2");
        assertEquals(Collections.singletonList("外派回迁单（HQ-1）审批中，不可结束外派。"), end(text(5), "", good, backing));
        assertEquals(0, ends(good).length);
        DynamicObject ending = rel(300);
        // ending already has an end bill in effect 7 days ahead: it is refused while good gets its
        // end bill, and pending keeps its date.
        DynamicObject pending = endBill(ending, "D", null, 7);
        assertEquals(Collections.singletonList("所选人员“张三”将于“" + text(7) + "”结束外派，无需重复操作。"),
            end(text(5), "", good, ending));
        assertEquals(1, ends(good).length);
        assertEquals(1, ends(ending).length);
        assertEquals(day(7), Fixture.load(END, pending).getDate("bb_po_enddate"));
    }

    @Test
    void effectPassesEndBillAndWritesChangeRecord() {
        // end links record through affrecord and plain has none; both go to D, beforedata is info,
        // afterdata takes the relation's start and the end bill's end date.
        DynamicObject info = row("hrpi_dispatchinfo", "employee", emp);
        DynamicObject record = row("hpfs_chgrecord");
        DynamicObject end = row(END, "bb_em_tid", emp, "bb_po_tid", rel(300), "billstatus", "A", "bb_po_enddate", day(5),
            "affrecord", record.getPkValue());
        DynamicObject plain = endBill(rel(300), "A", null, 5);
        assertTrue(Fixture.errors(Fixture.run("effect", END, end, plain)).isEmpty());
        assertEquals("D", Fixture.load(END, end).getString("billstatus"));
        assertEquals("D", Fixture.load(END, plain).getString("billstatus"));
        record = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "hpfs_chgrecord");
        assertEquals(info.getPkValue(), record.getDynamicObject("beforedata").getPkValue());
        assertEquals(day(-30), record.getDate("afterdata.startdate"));
        assertEquals(day(5), record.getDate("afterdata.enddate"));
    }

    @Test
    void aftereffectEndsDispatch() {
        DynamicObject[] rels = {rel(300), rel(300), rel(300)};
        DynamicObject[] dispatches = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Each relation gets its own dispatch bill copy so the test can see which end bill
            // wrote an end date back.
            dispatches[i] = Fixture.copy(bill, "bb_po_tid", rels[i]);
        }
        // "1" writes the end date back, sets isend and appends ",3,9"; "2" leaves isend false;
        // "1,3" sets isend but leaves the dispatch bill as it was.
        DynamicObject ok = endBill(rels[0], "D", "1", 5);
        DynamicObject fail = endBill(rels[1], "D", "2", 6);
        DynamicObject synced = endBill(rels[2], "D", "1,3", 7);
        assertTrue(Fixture.errors(Fixture.run("aftereffect", END, ok, fail, synced)).isEmpty());
        assertEquals(day(5), Fixture.load("ham_dispatch", dispatches[0]).getDate("enddate"));
        assertTrue(Fixture.load(END, ok).getBoolean("isend"));
        assertEquals("1,3,9", Fixture.load(END, ok).getString("perchgstatus"));
        assertFalse(Fixture.load(END, fail).getBoolean("isend"));
        assertTrue(Fixture.load(END, synced).getBoolean("isend"));
        // 未成功或已同步的单据不改外派单
        for (int i = 1; i < 3; i++) {
            assertEquals(bill.getDate("enddate"), Fixture.load("ham_dispatch", dispatches[i]).getDate("enddate"));
        }
        // With the lock held during the run, perchgstatus stays "1" and the dispatch bill keeps
        // its end date.
        DynamicObject locked = endBill(rels[1], "D", "1", 8);
        DLock lock = DLock.create("hpfs_chg_" + locked.getPkValue());
        lock.tryLock();
        Fixture.run("aftereffect", END, locked);
        lock.unlock();
        assertEquals("1", Fixture.load(END, locked).getString("perchgstatus"));
        assertEquals(bill.getDate("enddate"), Fixture.load("ham_dispatch", dispatches[1]).getDate("enddate"));
    }
}
