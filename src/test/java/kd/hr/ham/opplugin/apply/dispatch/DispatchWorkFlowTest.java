package kd.hr.ham.opplugin.apply.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DispatchWorkFlowTest {

    private DynamicObject b;

    @BeforeEach
    void setUp() {
        b = Fixture.reset();
    }

    /** A stored copy of the example bill; state is "order,outstatus,instatus,billstatus,dispatchstatus". */
    private DynamicObject bill(String state, Object... more) {
        String[] v = state.split(",");
        String[] names = {"disoutinorder", "outstatus", "instatus", "billstatus", "dispatchstatus"};
        Object[] kv = Arrays.copyOf(more, more.length + 10);
        for (int i = 0; i < 5; i++) {
            kv[more.length + 2 * i] = names[i];
            kv[more.length + 2 * i + 1] = "null".equals(v[i]) ? null : v[i];
        }
        return Fixture.copy(b, kv);
    }

    private static DynamicObject load(DynamicObject bill) {
        return Fixture.load("ham_dispatch", bill);
    }

    private static String st(DynamicObject bill) {
        DynamicObject s = load(bill);
        return s.getString("outstatus") + "," + s.getString("instatus") + "," + s.getString("billstatus") + ","
            + s.getString("dispatchstatus");
    }

    /**
     * Runs each "key:out,in,bill,dispatch" step on the moving bills plus a bill with no order: the moving
     * bills reach the step's statuses with auditstatus following billstatus, the bill with no order keeps its.
     */
    private static void flow(DynamicObject none, DynamicObject[] moving, String... steps) {
        for (String step : steps) {
            String[] kv = step.split(":");
            DynamicObject[] batch = Arrays.copyOf(moving, moving.length + 1);
            batch[moving.length] = none;
            Fixture.run(kv[0], "ham_dispatch", batch);
            for (DynamicObject bill : moving) {
                assertEquals(kv[1], st(bill), step);
                assertEquals(load(bill).getString("billstatus"), load(bill).getString("auditstatus"), step);
            }
            assertEquals("null,2,B,2", st(none), step);
            assertEquals("A", load(none).getString("auditstatus"), step);
        }
    }

    private static void effected(DynamicObject bill, boolean yes) {
        assertEquals(yes, load(bill).getDate("effecttime") != null);
        assertEquals(yes ? 1 : 0, BusinessDataServiceHelper.load("hpfs_chgrecord", null,
            new QFilter[] {new QFilter("billid", "=", bill.getPkValue())}).length);
    }

    @Test
    void inFirstKeysEndPassedAndEffectWhenDue() {
        DynamicObject due = bill("1,null,2,B,2");
        DynamicObject later = bill("1,null,2,B,2", "startdate", HRDateTimeUtils.addDays(1, b.getDate("startdate")));
        DynamicObject none = bill("null,null,2,B,2");
        flow(none, new DynamicObject[] {due, later}, "dispin_auditing:null,2,C,2",
            "dispin_wfrejecttosubmit:null,1,G,2", "dispin_auditing:null,2,C,2", "dispin_auditpass:1,3,C,2",
            "dispout_wfauditing:2,3,C,2", "dispout_wfrejecttosubmit:1,3,C,2", "dispout_wfauditing:2,3,C,2",
            "dispout_wfauditpass:3,3,D,2");
        effected(due, true);
        effected(later, false);
        effected(none, false);
        assertNull(load(due).get("companyout"));
    }

    @Test
    void outFirstKeysSetOutOrgAndEndPassed() {
        DynamicObject out = bill("2,2,null,B,2");
        DynamicObject none = bill("null,null,2,B,2");
        DynamicObject[] moving = {out};
        flow(none, moving, "dispout_wfauditing:2,null,C,2", "dispout_wfrejecttosubmit:1,null,G,2",
            "dispout_wfauditing:2,null,C,2", "dispout_wfauditpass:3,1,C,2");
        assertEquals(b.getLong("bb_po_adminorg.belongcompany.id"), load(out).getLong("companyout.id"));
        effected(out, false);
        flow(none, moving, "dispin_auditing:3,2,C,2", "dispin_wfrejecttosubmit:3,1,C,2", "dispin_auditing:3,2,C,2",
            "dispin_auditpass:3,3,D,2");
        effected(out, true);
        effected(none, false);
    }

    @Test
    void notPassKeysStopTheBill() {
        DynamicObject inIn = bill("1,null,2,C,2");
        DynamicObject outIn = bill("2,3,2,C,2");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {inIn}, "dispin_auditnotpass:null,4,E,4");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {outIn}, "dispin_auditnotpass:3,4,E,4");
        DynamicObject inOut = bill("1,2,3,C,2");
        DynamicObject outOut = bill("2,2,null,C,2");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {inOut}, "dispout_wfauditnotpass:4,3,E,4");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {outOut}, "dispout_wfauditnotpass:4,null,E,4");
        effected(outIn, false);
    }
}
