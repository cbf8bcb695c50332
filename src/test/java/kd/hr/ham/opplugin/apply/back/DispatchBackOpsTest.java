/*
 * The operations of the dispatch-back bill (ham_dispback) run as the platform runs them: save with
 * its validators, submit, unsubmit, submiteffect, the workflow keys, effect, aftereffect,
 * terminate and rollback.
 */
package kd.hr.ham.opplugin.apply.back;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.ham.example.DispatchExample;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DispatchBackOpsTest {

    private static final String FORM = "ham_dispback";

    /**
     * This is captured once per test instance, and JUnit makes a new instance for each test, so
     * every day(n) in one test counts from the same base date.
     */
    private final Date today = HRDateTimeUtils.getNowDate();

    private DynamicObject dispatch;

    @BeforeEach
    void setUp() {
        // Each test starts from freshly put example data, so rows made by one test cannot trip
        // another test's validators.
        dispatch = Fixture.reset();
    }

    @Test
    void saveDerivesFieldsFromRelationAndOrganisations() {
        // The employee is cleared through an overriding pair, so save must refill it from the
        // relation; the back date sits ten days out.
        DynamicObject bill = back("bb_em_tid", null, "b_effectivedate", day(10));
        assertTrue(Fixture.errors(Fixture.run("save", FORM, bill)).isEmpty());
        // saved again, the leader rows are not repeated
        Fixture.run("save", FORM, bill);
        DynamicObject saved = Fixture.load(FORM, bill);
        assertEquals(dispatch.getLong("bb_em_tid.id"), saved.getLong("bb_em_tid.id"));
        // companyin follows the company of bb_po_adminorg, and companyback follows that of
        // ba_po_adminorg.
        assertEquals(dispatch.getLong("bb_po_adminorg.belongcompany.id"), saved.getLong("companyin"));
        assertEquals(dispatch.getLong("ba_po_adminorg.belongcompany.id"), saved.getLong("companyback"));
        // The end date is the day before the back date, so day(10) gives day(9). Duration then
        // counts day(-30) to day(9) inclusive: 9 - (-30) + 1 = 40.
        assertEquals(day(9), saved.getDate("enddate"));
        assertEquals(40L, saved.getLong("duration"));
        assertEquals(1010L, saved.getLong("ba_po_posstatus_id"));
        assertEquals(singletonList(501L), leaders(saved, "porgleaderback"));
        assertEquals(singletonList(502L), leaders(saved, "porgleaderout"));
    }

    @Test
    void saveRefusesEachBillThatBreaksARule() {
        // Each back() call makes a relation of its own, so bills clash only where one is handed
        // another's bb_po_tid, as PF-2 and PF-3 are.
        Object employee = dispatch.get("bb_em_tid");
        DynamicObject good = back();
        DynamicObject noDate = back("b_effectivedate", null);
        DynamicObject early = back("b_effectivedate", day(-31));
        // The relation ends on day(5), so the latest allowed back date is day(6): late on day(7)
        // is refused and lastDay on day(6) passes.
        DynamicObject late = back("bb_po_tid", rel(employee, 5), "b_effectivedate", day(7));
        DynamicObject lastDay = back("bb_po_tid", rel(employee, 5), "b_effectivedate", day(6));
        DynamicObject inProcess = back();
        // An in-process bill (backstatus 2) on the same relation blocks inProcess, while a
        // discarded one (backstatus 4) on good's relation does not block good.
        back("billno", "PF-2", "bb_po_tid", inProcess.get("bb_po_tid"), "backstatus", "2");
        back("billno", "PF-3", "bb_po_tid", good.get("bb_po_tid"), "backstatus", "4");
        DynamicObject waiting = back();
        // An end bill in status D that has not yet ended blocks the bill. For good, an ended D
        // bill and a B bill raise nothing.
        endBill(waiting, "D", false);
        endBill(good, "D", true);
        endBill(good, "B", false);
        DynamicObject left = back("bb_po_tid", rel(notHired(), 3650));
        OperationResult result = Fixture.run("save", FORM, good, noDate, early, late, lastDay, inProcess, waiting, left);
        // Messages come in batch order, one per refused bill, and good raises none.
        assertEquals(asList("请填写回迁日期。", "回迁日期不能早于外派开始日期“" + fmt(day(-30)) + "”。",
            "回迁日期不能晚于“" + fmt(day(6)) + "”。", "所选人员“张三”已经存在于派返单（PF-2）中，不可发起派返。",
            "所选人员“张三”将于”" + fmt(day(20)) + "“结束外派，无需重复操作。", "该员工已离职导致无法继续发起申请。"),
            Fixture.errors(result));
        assertEquals(asList(good.getPkValue(), lastDay.getPkValue()), result.getSuccessPkIds());
        // A refused bill is not written, so its derived enddate is still empty.
        assertNull(Fixture.load(FORM, early).get("enddate"));
    }

    @Test
    void saveStopsTheWholeBatchOnAnEndedDispatch() {
        // A relation ending today still counts as running, so only the one that ended yesterday is
        // reported. That error stops the whole batch, so even endsToday is not saved.
        DynamicObject endsToday = back("bb_po_tid", rel(dispatch.get("bb_em_tid"), 0));
        DynamicObject ended = back("bb_po_tid", rel(dispatch.get("bb_em_tid"), -1));
        OperationResult result = Fixture.run("save", FORM, endsToday, ended);
        assertEquals(singletonList("所选人员“张三”外派已终止，不可发起派返。"), Fixture.errors(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertNull(Fixture.load(FORM, endsToday).get("enddate"));
    }

    @Test
    void submitPutsValidBillsInApproval() {
        DynamicObject bill = back();
        DynamicObject left = back("bb_po_tid", rel(notHired(), 3650));
        // Only the valid bill moves to backstatus 2 and gets a workflow process. The bill of an
        // employee who is no longer hired stays at 1 with no process.
        OperationResult result = Fixture.run("submit", FORM, bill, left);
        assertEquals(singletonList("该员工已离职导致无法继续发起申请。"), Fixture.errors(result));
        assertEquals("2", fields(bill, "backstatus"));
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(bill.getPkValue())));
        assertEquals("1", fields(left, "backstatus"));
        assertFalse(WorkflowServiceHelper.inProcess(String.valueOf(left.getPkValue())));
    }

    @Test
    void unsubmitReturnsTheBillToDraft() {
        DynamicObject bill = back("billstatus", "B", "backstatus", "2");
        Fixture.run("unsubmit", FORM, bill);
        assertEquals("A/1", fields(bill, "billstatus", "backstatus"));
    }

    @Test
    void submitEffectTakesEffectOnlyForBillsDueTodayOrEarlier() {
        // Bills back today or earlier take effect with no workflow and get a change record
        // pointing at them. A later or missing back date leaves the draft untouched.
        DynamicObject past = back("b_effectivedate", day(-3));
        DynamicObject due = back();
        DynamicObject later = back("b_effectivedate", day(1));
        DynamicObject none = back("b_effectivedate", null);
        Fixture.run("submiteffect", FORM, past, due, later, none);
        for (DynamicObject bill : asList(past, due)) {
            assertEquals("false/1/D/3", fields(bill, "isexistsworkflow", "synresult", "billstatus", "backstatus"));
            DynamicObject record = BusinessDataServiceHelper.loadSingle(Fixture.load(FORM, bill).get("affrecord"),
                "hpfs_chgrecord");
            assertEquals(bill.getPkValue(), record.get("billid"));
        }
        for (DynamicObject bill : asList(later, none)) {
            // Unset fields read back as null and are joined as the text null.
            assertEquals("null/null/A/1/null",
                fields(bill, "isexistsworkflow", "synresult", "billstatus", "backstatus", "affrecord"));
        }
    }

    @Test
    void workflowPassEffectsEachBillThatHasEnded() {
        // Approval effects a bill only when its end date has passed: yesterday's becomes D/3 with
        // a change record, while tomorrow's stays C/2 without one.
        DynamicObject ended = back("billstatus", "C", "backstatus", "2", "enddate", day(-1));
        DynamicObject running = back("billstatus", "C", "backstatus", "2", "enddate", day(1));
        Fixture.run("wfauditpass", FORM, ended, running);
        assertEquals(asList("D/3", "C/2"), Stream.of(ended, running)
            .map(bill -> fields(bill, "billstatus", "backstatus")).collect(Collectors.toList()));
        assertNotNull(Fixture.load(FORM, ended).get("affrecord"));
        assertNull(Fixture.load(FORM, running).get("affrecord"));
    }

    @Test
    void workflowNotPassDiscardsTheBill() {
        DynamicObject bill = back("billstatus", "C", "backstatus", "2", "enddate", day(-1));
        // Rejection moves the bill to E with backstatus 4 and writes no change record.
        Fixture.run("wfauditnotpass", FORM, bill);
        assertEquals("E/4/null", fields(bill, "billstatus", "backstatus", "affrecord"));
    }

    @Test
    void effectPassesBillsWithBackStatusByTheBackDate() {
        // The employee's dispatch info row is what the change record's beforedata must point to.
        DynamicObject info = DispatchExample.row("hrpi_dispatchinfo", "employee", dispatch.get("bb_em_tid"));
        DynamicObject record = DispatchExample.row("hpfs_chgrecord");
        DynamicObject due = back("affrecord", record.getPkValue(), "enddate", day(-1));
        DynamicObject later = back("b_effectivedate", day(1));
        DynamicObject none = back("b_effectivedate", null);
        // Every bill ends in billstatus D, but backstatus reaches 3 only when the back date is
        // today, earlier or missing; tomorrow's stays at 2.
        Fixture.run("effect", FORM, due, later, none);
        assertEquals(asList("D/3", "D/2", "D/3"), Stream.of(due, later, none)
            .map(bill -> fields(bill, "billstatus", "backstatus")).collect(Collectors.toList()));
        // Only due carries an affrecord, so only its record is checked: afterdata keeps the bill's
        // startdate and takes its enddate.
        DynamicObject written = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "hpfs_chgrecord");
        assertEquals("hrpi_dispatchinfo", written.getString("entitynumber"));
        assertEquals(info.getPkValue(), written.getDynamicObject("beforedata").getPkValue());
        assertEquals(day(-1), written.getDate("afterdata.enddate"));
        assertEquals(day(-30), written.getDate("afterdata.startdate"));
    }

    @Test
    void afterEffectRecordsTheSyncResult() {
        // perchgstatus 1 or 1,3 is filled out to 1,3,9 with synresult and backstatus 3. A value of
        // 2 gives synresult 4, and 9 with synresult 1 is left alone.
        DynamicObject smallest = back("backstatus", "2", "perchgstatus", "1");
        DynamicObject failed = back("backstatus", "2", "perchgstatus", "2");
        DynamicObject synced = back("backstatus", "2", "perchgstatus", "1,3");
        DynamicObject done = back("backstatus", "2", "perchgstatus", "9", "synresult", "1");
        DynamicObject held = back("backstatus", "2", "perchgstatus", "1", "synresult", "1");
        // Holding the lock named hpfs_chg_ plus the bill id keeps held from syncing. The first run
        // leaves it at 1/1/2, and a second run while still locked sets synresult to 2.
        DLock lock = DLock.create("hpfs_chg_" + held.getPkValue());
        assertTrue(lock.tryLock());
        try {
            Fixture.run("aftereffect", FORM, smallest, failed, synced, done, held);
            assertEquals(asList("1,3,9/3/3", "2/4/2", "1,3,9/3/3", "9/1/2", "1/1/2"),
                Stream.of(smallest, failed, synced, done, held)
                    .map(bill -> fields(bill, "perchgstatus", "synresult", "backstatus")).collect(Collectors.toList()));
            Fixture.run("aftereffect", FORM, held);
            assertEquals("1/2/2", fields(held, "perchgstatus", "synresult", "backstatus"));
        } finally {
            // The lock is released in finally so that a failed assertion does not leave it held.
            lock.unlock();
        }
    }

    @Test
    void terminateStopsTheBill() {
        // terminate leaves the synced result 3 in place.
        assertEquals("3", stop("terminate"));
    }

    @Test
    void rollbackStopsTheBillAndResetsItsSync() {
        // rollback sets synresult back to 1.
        assertEquals("1", stop("rollback"));
    }

    /**
     * Runs a stopping key with a reason on a synced bill; returns the synresult it leaves.
     */
    private String stop(String operationKey) {
        // The reason reaches the bill through the option variable terminatersn. Both keys end at
        // F/4 and record user 10 and a stop time.
        DynamicObject bill = back("billstatus", "D", "backstatus", "3", "synresult", "3");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminatersn", "调回");
        Fixture.run(operationKey, FORM, option, bill);
        assertEquals("F/4/调回/10", fields(bill, "billstatus", "backstatus", "terminatersn", "terminateuser"));
        assertNotNull(Fixture.load(FORM, bill).getDate("terminatetime"));
        return fields(bill, "synresult");
    }

    /**
     * A stored back bill of the example's dispatch on a relation of its own, back today; later
     * pairs override.
     */
    private DynamicObject back(Object... nameValues) {
        // The defaults are a fresh relation of the example's employee ending 3650 days out,
        // dispatch start day(-30), back date today, both organisations from the dispatch, and
        // draft A/1.
        Object[] values = {"billno", "PF-1", "bb_po_tid", rel(dispatch.get("bb_em_tid"), 3650), "bb_em_tid",
            dispatch.get("bb_em_tid"), "startdate", day(-30), "b_effectivedate", today, "ba_po_adminorg",
            dispatch.get("ba_po_adminorg"), "bb_po_adminorg", dispatch.get("bb_po_adminorg"), "billstatus", "A",
            "backstatus", "1"};
        // Caller pairs are copied after the defaults into one name-value array.
        Object[] all = Arrays.copyOf(values, values.length + nameValues.length);
        System.arraycopy(nameValues, 0, all, values.length, nameValues.length);
        return DispatchExample.row(FORM, all);
    }

    private DynamicObject rel(Object employee, int endDays) {
        // This relation began a year before today and ends endDays from today, so 0 ends today and
        // -1 ended yesterday.
        return DispatchExample.row("hrpi_empposorgrel", "employee", employee, "startdate", day(-365), "enddate",
            day(endDays));
    }

    private DynamicObject notHired() {
        // This employee has ishired false and is used to trip the left-employee rule.
        return DispatchExample.row("hrpi_employee", "name", "李四", "ishired", false);
    }

    private void endBill(DynamicObject bill, String billStatus, boolean isEnd) {
        // The end bill sits on the same relation as bill and ends on day(20); its status and isend
        // decide whether it blocks.
        DispatchExample.row("ham_dispatchendbill", "bb_po_tid", bill.get("bb_po_tid"), "billstatus", billStatus,
            "isend", isEnd, "bb_po_enddate", day(20));
    }

    private String fields(DynamicObject bill, String... names) {
        // Values are read from the stored copy, so assertions see what the operation persisted
        // rather than the in-memory bill.
        DynamicObject stored = Fixture.load(FORM, bill);
        return Stream.of(names).map(stored::getString).collect(Collectors.joining("/"));
    }

    private static List<Long> leaders(DynamicObject bill, String field) {
        // Leader ids come from the fbasedataid_id column of the multi-select rows.
        return bill.getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid_id"))
            .collect(Collectors.toList());
    }

    private Date day(int days) {
        return HRDateTimeUtils.addDays(days, today);
    }

    private static String fmt(Date date) {
        return HRDateTimeUtils.formatDate(date);
    }
}
