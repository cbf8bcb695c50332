/*
 * Dispatch bill operations on ham_dispatch and its in and out pages: save, submit, unsubmit, the
 * workflow keys and their status flow, audit, effect, aftereffect, terminate and rollback.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.ham.example.DispatchExample;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DispatchBillOpsTest {

    private DynamicObject b;

    @BeforeEach
    void setUp() {
        // b is reassigned from Fixture.reset before every test, and bill() and fresh() build every
        // test bill from it.
        b = Fixture.reset();
    }

    /** A stored copy of the example bill; state is "order,outstatus,instatus,billstatus,dispatchstatus". */
    private DynamicObject bill(String state, Object... more) {
        // The state string must hold five comma-separated parts in the order of names below; fewer
        // parts make v[i] throw ArrayIndexOutOfBoundsException.
        String[] v = state.split(",");
        String[] names = {"disoutinorder", "outstatus", "instatus", "billstatus", "dispatchstatus"};
        // Keeps the caller's name/value pairs first and adds ten slots, a name and a value for
        // each of the five status fields; with more.length 4 the status names land at indices 4,
        // 6, 8, 10 and 12.
        Object[] kv = Arrays.copyOf(more, more.length + 10);
        for (int i = 0; i < 5; i++) {
            kv[more.length + 2 * i] = names[i];
            // The literal "null" means an empty field, so "1,null,1,A,1" gives disoutinorder "1",
            // outstatus null, instatus "1", billstatus "A" and dispatchstatus "1".
            kv[more.length + 2 * i + 1] = "null".equals(v[i]) ? null : v[i];
        }
        return Fixture.copy(b, kv);
    }

    private static DynamicObject load(DynamicObject bill) {
        // Reads the stored row as ham_dispatch whatever page the bill ran on; the save test
        // expects null where nothing was stored.
        return Fixture.load("ham_dispatch", bill);
    }

    /**
     * Four parts, out, in, bill and dispatch status, without disoutinorder, so expectations are
     * one part shorter than bill() states; a null field prints as "null".
     */
    private static String st(DynamicObject bill) {
        DynamicObject s = load(bill);
        return s.getString("outstatus") + "," + s.getString("instatus") + "," + s.getString("billstatus") + ","
            + s.getString("dispatchstatus");
    }

    /**
     * Copies b as a ham_dispatchin object with the primary key of a new ham_dispatch object, so
     * each call gives the example's values under its own id.
     */
    private DynamicObject fresh() {
        DynamicObject bill = b.copy(EntityMetadataCache.getDataEntityType("ham_dispatchin"));
        bill.set("id", BusinessDataServiceHelper.newDynamicObject("ham_dispatch").getPkValue());
        return bill;
    }

    /**
     * One run can carry several bills, so only errors whose primary key equals this bill's are
     * kept.
     */
    private static List<String> msgs(OperationResult r, DynamicObject bill) {
        return r.getAllErrorInfo().stream().filter(e -> bill.getPkValue().equals(e.getPkValue()))
            .map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    void saveRefusedByLicenceAndFillsDerivedFieldsBehindIt() {
        // In one save, known keeps the example employee, unknown points at a new employee and
        // noRel has no bb_po_tid; known and noRel get the licence-failure message, unknown the
        // no-licensed-person message.
        DynamicObject known = fresh();
        DynamicObject unknown = fresh();
        unknown.set("bb_em_tid", BusinessDataServiceHelper.newDynamicObject("hrpi_employee"));
        DynamicObject noRel = fresh();
        noRel.set("bb_po_tid", null);
        OperationResult r = Fixture.run("save", "ham_dispatchin", known, unknown, noRel);
        assertFalse(r.isSuccess());
        assertTrue(msgs(r, known).contains("张三（E001）许可校验异常，无法发起外派，请联系系统管理员确认许可信息。"));
        assertTrue(msgs(r, unknown).contains("未检查到许可人员。"));
        assertTrue(msgs(r, noRel).contains("张三（E001）许可校验异常，无法发起外派，请联系系统管理员确认许可信息。"));
        assertNull(load(known));
        assertNull(load(unknown));

        // The derived fields are checked by calling DispatchSaveOp directly, outside the refused
        // run; bills[0] keeps the example end date, the others end on the start, the day before
        // it, and null.
        Date start = b.getDate("startdate");
        DynamicObject[] bills = {fresh(), fresh(), fresh(), fresh()};
        bills[1].set("enddate", start);
        bills[2].set("enddate", HRDateTimeUtils.addDays(-1, start));
        bills[3].set("enddate", null);
        new DispatchSaveOp().beforeExecuteOperationTransaction(new BeforeOperationArgs("save", bills));
        // saved again, the leader rows are not repeated
        new DispatchSaveOp().beforeExecuteOperationTransaction(new BeforeOperationArgs("save", bills));
        // calcDuration: a year 366, same day 1, end a day before start 0, a missing date 0
        assertEquals(Arrays.asList(366L, 1L, 0L, 0L),
            Arrays.stream(bills).map(x -> x.getLong("duration")).collect(Collectors.toList()));
        // The effective date and the position start date both come from startdate, and the
        // position status id is set to 1040.
        assertEquals(start, bills[0].getDate("b_effectivedate"));
        assertEquals(start, bills[0].getDate("bb_po_startdate"));
        assertEquals(1040L, bills[0].getLong("bb_po_posstatus_id"));
        // One in-side leader (501) and one out-side leader (502) are added; the size checks show
        // the second call added no more.
        assertEquals(501L, bills[0].getDynamicObjectCollection("porgleaderin").get(0).getLong("fbasedataid_id"));
        assertEquals(502L, bills[0].getDynamicObjectCollection("porgleaderout").get(0).getLong("fbasedataid_id"));
        assertEquals(1, bills[0].getDynamicObjectCollection("porgleaderin").size());
        assertEquals(1, bills[0].getDynamicObjectCollection("porgleaderout").size());
    }

    @Test
    void submitInSetsOrgAndStartsWorkflow() {
        // org and emporg start as another organisation so the test can see the in-page submit
        // replace org.
        DynamicObject other = DispatchExample.row("bos_org");
        DynamicObject s = bill("1,null,1,A,1", "org", other, "emporg", other);
        assertEquals("[]", Fixture.errors(Fixture.run("submit", "ham_dispatchin", s)).toString());
        // In-first (order 1): instatus 1 to 2, billstatus A to B, dispatchstatus 1 to 2; "[]" is
        // an empty error list.
        assertEquals("null,2,B,2", st(s));
        // org becomes the company of the in admin organisation.
        assertEquals(b.getLong("ba_po_adminorg.belongcompany.id"), load(s).getLong("org.id"));
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(s.getPkValue())));
    }

    @Test
    void submitOutSetsOutStatusOnly() {
        DynamicObject other = DispatchExample.row("bos_org");
        // On the out page with order 2, outstatus moves 1 to 2, instatus stays empty and org keeps
        // the organisation given.
        DynamicObject s = bill("2,1,null,A,1", "org", other);
        assertEquals("[]", Fixture.errors(Fixture.run("submit", "ham_dispatchout", s)).toString());
        assertEquals("2,null,B,2", st(s));
        assertEquals(other.getPkValue(), load(s).getLong("org.id"));
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(s.getPkValue())));
    }

    @Test
    void unsubmitInBringsInFirstToDraftAndOutFirstOnlyItsInStatus() {
        // Unsubmit handles each bill by its order: in goes back to draft with 1, A and 1, while
        // out, whose out side already passed at 3, only has instatus moved from 2 to 1.
        DynamicObject in = bill("1,null,2,B,2");
        DynamicObject out = bill("2,3,2,C,2");
        assertTrue(Fixture.run("unsubmit", "ham_dispatchin", in, out).isSuccess());
        assertEquals("null,1,A,1", st(in));
        assertEquals("3,1,C,2", st(out));
    }

    @Test
    void unsubmitRollsBackTheFirstSideByOrder() {
        // On ham_dispatch the order picks the side: order 1 resets instatus, order 2 outstatus,
        // both to 1 with billstatus A and dispatchstatus 1.
        DynamicObject in = bill("1,null,2,B,2");
        DynamicObject out = bill("2,2,null,B,2");
        assertTrue(Fixture.run("unsubmit", "ham_dispatch", in, out).isSuccess());
        assertEquals("null,1,A,1", st(in));
        assertEquals("1,null,A,1", st(out));
    }

    @Test
    void auditRunsEffectByTheFirstBillsOrder() {
        // none has no order; audited first in a batch with in, it leaves in without an effect
        // time.
        DynamicObject none = bill("null,3,3,C,2");
        DynamicObject in = bill("1,3,3,C,2");
        Fixture.run("audit", "ham_dispatch", none, in);
        assertNull(load(in).getDate("effecttime"));
        DynamicObject out = bill("2,3,3,C,2");
        // With in first, the out-first bill in the same batch is effected too, and out2 audited
        // alone is effected as well.
        Fixture.run("audit", "ham_dispatch", in, out);
        DynamicObject out2 = bill("2,3,3,C,2");
        Fixture.run("audit", "ham_dispatch", out2);
        for (DynamicObject x : new DynamicObject[] {in, out, out2}) {
            assertEquals("D", load(x).getString("billstatus"));
            assertNotNull(load(x).getDate("effecttime"));
        }
    }

    @Test
    void effectPassesBillsAndFillsTheirChangeRecord() {
        // with links rec through affrecord and without has no record; both must still pass to D
        // and synresult 1.
        DynamicObject rec = DispatchExample.row("hpfs_chgrecord");
        Date start = b.getDate("startdate");
        Object emp = b.get("bb_em_tid");
        // info is the employee's dispatch info starting on the bill's start date; the older record
        // stored after it checks that beforedata picks info rather than the last row stored.
        DynamicObject info = DispatchExample.row("hrpi_dispatchinfo", "employee", emp, "startdate", start);
        // an older, finished dispatch info of the same employee, stored last
        DispatchExample.row("hrpi_dispatchinfo", "employee", emp, "startdate", HRDateTimeUtils.addDays(-800, start),
            "enddate", HRDateTimeUtils.addDays(-500, start));
        DynamicObject with = bill("1,3,3,C,2", "affrecord", rec.getPkValue(), "synresult", "3");
        DynamicObject without = bill("1,3,3,C,2", "synresult", "3");
        assertTrue(Fixture.run("effect", "ham_dispatch", with, without).isSuccess());
        for (DynamicObject x : new DynamicObject[] {with, without}) {
            assertEquals("D", load(x).getString("billstatus"));
            assertEquals("1", load(x).getString("synresult"));
            assertNotNull(load(x).getDate("effecttime"));
        }
        // beforedata is info, afterdata carries the bill's start and end dates.
        DynamicObject r = BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "hpfs_chgrecord");
        assertEquals(info.getPkValue(), r.getLong("beforedata.id"));
        assertEquals(b.getDate("startdate"), r.getDate("afterdata.startdate"));
        assertEquals(b.getDate("enddate"), r.getDate("afterdata.enddate"));
        assertEquals("hrpi_dispatchinfo", r.getString("entitynumber"));
    }

    @Test
    void afterEffectBySmallestStepAndLock() {
        // ok ("1") gets ",3,9" appended, dispatchstatus 3 and synresult 3; fail ("2") gets
        // dispatchstatus 2 and synresult 4.
        DynamicObject ok = bill("1,3,3,D,1", "perchgstatus", "1");
        DynamicObject fail = bill("1,3,3,D,1", "perchgstatus", "2");
        assertTrue(Fixture.run("aftereffect", "ham_dispatch", ok, fail).isSuccess());
        assertEquals("3", load(ok).getString("dispatchstatus"));
        assertEquals("3", load(ok).getString("synresult"));
        assertEquals("1,3,9", load(ok).getString("perchgstatus"));
        assertEquals("2", load(fail).getString("dispatchstatus"));
        assertEquals("4", load(fail).getString("synresult"));
        // The test expects to take the bill's "hpfs_chg_" lock after the run, then releases it at
        // once.
        DLock released = DLock.create("hpfs_chg_" + ok.getPkValue());
        assertTrue(released.tryLock());
        released.unlock();

        // With the bill's lock held by the test during the run, the bill gets synresult 2 and its
        // dispatchstatus and perchgstatus stay 1.
        DynamicObject locked = bill("1,3,3,D,1", "perchgstatus", "1");
        DLock lock = DLock.create("hpfs_chg_" + locked.getPkValue());
        assertTrue(lock.tryLock());
        try {
            Fixture.run("aftereffect", "ham_dispatch", locked);
        } finally {
            lock.unlock();
        }
        assertEquals("2", load(locked).getString("synresult"));
        assertEquals("1", load(locked).getString("dispatchstatus"));
        assertEquals("1", load(locked).getString("perchgstatus"));
    }

    @Test
    void terminateStopsEachStageByOrder() {
        // A side at 2 becomes 5, a side already at 3 keeps it, and every bill ends with billstatus
        // F and dispatchstatus 4.
        DynamicObject inIn = bill("1,null,2,C,2");
        DynamicObject inOut = bill("1,2,3,C,2");
        DynamicObject outOut = bill("2,2,null,C,2");
        DynamicObject outIn = bill("2,3,2,C,2");
        DynamicObject both = bill("1,3,3,D,2");
        // Only inIn and both get a workflow; the run must end inIn's and leave both's running.
        WorkflowServiceHelper.start(String.valueOf(inIn.getPkValue()));
        WorkflowServiceHelper.start(String.valueOf(both.getPkValue()));
        OperateOption option = OperateOption.create();
        // The reason goes in the terminatersn option; inIn stores it with terminateuser 10 and a
        // time, both stores none of them.
        option.setVariableValue("terminatersn", "why");
        assertTrue(Fixture.run("terminate", "ham_dispatch", option, inIn, inOut, outOut, outIn, both).isSuccess());
        assertEquals("null,5,F,4", st(inIn));
        assertEquals("5,3,F,4", st(inOut));
        assertEquals("5,null,F,4", st(outOut));
        assertEquals("3,5,F,4", st(outIn));
        assertEquals("3,3,F,4", st(both));
        assertFalse(WorkflowServiceHelper.inProcess(String.valueOf(inIn.getPkValue())));
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(both.getPkValue())));
        assertEquals("why", load(inIn).getString("terminatersn"));
        assertEquals(10L, load(inIn).getLong("terminateuser"));
        assertNotNull(load(inIn).getDate("terminatetime"));
        assertNull(load(both).getString("terminatersn"));
        assertNull(load(both).getDate("terminatetime"));

        DynamicObject byOption = bill("1,null,2,C,2");
        // With a terminateuser option of "x" also set, the stored terminateuser is 1 instead of
        // 10.
        option.setVariableValue("terminateuser", "x");
        Fixture.run("terminate", "ham_dispatch", option, byOption);
        assertEquals(1L, load(byOption).getLong("terminateuser"));
    }

    @Test
    void rollbackStopsAllStatuses() {
        // Both sides passed and dispatchstatus 3: rollback sets both sides to 5, billstatus and
        // auditstatus to F, dispatchstatus 4 and synresult 3 to 1.
        DynamicObject r = bill("1,3,3,D,3", "synresult", "3");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminatersn", "why");
        assertTrue(Fixture.run("rollback", "ham_dispatch", option, r).isSuccess());
        DynamicObject s = load(r);
        assertEquals("5,5,F,4", st(r));
        assertEquals("F", s.getString("auditstatus"));
        assertEquals("1", s.getString("synresult"));
        assertEquals("why", s.getString("terminatersn"));
        assertEquals(10L, s.getLong("terminateuser"));
        assertNotNull(s.getDate("terminatetime"));
    }

    /**
     * Runs each "key:out,in,bill,dispatch" step on the moving bills plus a bill with no order: the moving
     * bills reach the step's statuses with auditstatus following billstatus, the bill with no order keeps its.
     */
    private static void flow(DynamicObject none, DynamicObject[] moving, String... steps) {
        for (String step : steps) {
            String[] kv = step.split(":");
            // The no-order bill goes last in every batch, so it shares each run with the moving
            // bills.
            DynamicObject[] batch = Arrays.copyOf(moving, moving.length + 1);
            batch[moving.length] = none;
            // "dispin_auditpass:1,3,C,2" runs dispin_auditpass and expects outstatus 1, instatus
            // 3, billstatus C, dispatchstatus 2.
            Fixture.run(kv[0], "ham_dispatch", batch);
            for (DynamicObject bill : moving) {
                // The step is the assertion message, so a failure names the step that broke.
                assertEquals(kv[1], st(bill), step);
                assertEquals(load(bill).getString("billstatus"), load(bill).getString("auditstatus"), step);
            }
            // The no-order bill's state is fixed here, so callers must pass one whose st() is
            // "null,2,B,2" and auditstatus A.
            assertEquals("null,2,B,2", st(none), step);
            assertEquals("A", load(none).getString("auditstatus"), step);
        }
    }

    private static void effected(DynamicObject bill, boolean yes) {
        // Effected means an effect time and exactly one hpfs_chgrecord with this billid; not
        // effected means neither.
        assertEquals(yes, load(bill).getDate("effecttime") != null);
        assertEquals(yes ? 1 : 0, BusinessDataServiceHelper.load("hpfs_chgrecord", null,
            new QFilter[] {new QFilter("billid", "=", bill.getPkValue())}).length);
    }

    @Test
    void inFirstKeysEndPassedAndEffectWhenDue() {
        DynamicObject due = bill("1,null,2,B,2");
        // later starts a day after due; both run the same keys, a rejection on each side included,
        // but only due is effected.
        DynamicObject later = bill("1,null,2,B,2", "startdate", HRDateTimeUtils.addDays(1, b.getDate("startdate")));
        DynamicObject none = bill("null,null,2,B,2");
        // Order 1 passes the in side first, opening the out side at 1; dispout_wfauditpass ends at
        // 3,3,D.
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
        // Out-first: passing the out side opens the in side at 1 and fills companyout from the out
        // admin organisation's company, but effect waits for the in side.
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
        // A not-pass key sets the side under audit to 4 with billstatus E and dispatchstatus 4,
        // keeping a passed side at 3; each flow gets its own no-order bill.
        DynamicObject inIn = bill("1,null,2,C,2");
        DynamicObject outIn = bill("2,3,2,C,2");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {inIn}, "dispin_auditnotpass:null,4,E,4");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {outIn}, "dispin_auditnotpass:3,4,E,4");
        DynamicObject inOut = bill("1,2,3,C,2");
        DynamicObject outOut = bill("2,2,null,C,2");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {inOut}, "dispout_wfauditnotpass:4,3,E,4");
        flow(bill("null,null,2,B,2"), new DynamicObject[] {outOut}, "dispout_wfauditnotpass:4,null,E,4");
        // The in side's rejection leaves outIn without an effect time or change record, though its
        // out side had passed.
        effected(outIn, false);
    }
}
