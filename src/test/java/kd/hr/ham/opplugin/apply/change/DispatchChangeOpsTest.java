/*
 * The jobs on the dispatch change bill (ham_dispatchinfochg): save, submit, wfauditpass, effect,
 * aftereffect, terminate and discard, and the five validators its save, submit and effect share.
 */
package kd.hr.ham.opplugin.apply.change;

import static kd.hr.ham.example.DispatchExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DispatchChangeOpsTest {

    private static final String FORM = "ham_dispatchinfochg";

    private DynamicObject bill;

    private DynamicObject emp;

    private DynamicObject rel;

    /**
     * This counter numbers the bills. The prefix increment makes the first chg() bill BG-1, and a
     * fresh test instance restarts it.
     */
    private int no;

    @BeforeEach
    void setUp() {
        bill = Fixture.reset();
        emp = bill.getDynamicObject("bb_em_tid");
        // The shared relation is a ham_dispempposorgrel row that started 30 days ago and ends in
        // 300.
        rel = rel(emp, 300);
    }

    private static Date day(int days) {
        return HRDateTimeUtils.addDays(days, HRDateTimeUtils.getNowDate());
    }

    private static DynamicObject rel(Object employee, int endDays) {
        return row("ham_dispempposorgrel", "employee", employee, "startdate", day(-30), "enddate", day(endDays));
    }

    private DynamicObject chg(DynamicObject relation, Object... nameValues) {
        // The defaults are a dispatch from today to day(9), draft A, and organisations copied from
        // the example bill. addAll puts caller pairs after them so that they override.
        return row(FORM, ArrayUtils.addAll(new Object[] {"billno", "BG-" + ++no, "bb_em_tid", relation.get("employee"),
            "bb_po_tid", relation, "billstatus", "A", "startdate", day(0), "enddate", day(9),
            "ba_po_adminorg", bill.get("ba_po_adminorg"), "bb_po_adminorg", bill.get("bb_po_adminorg")}, nameValues));
    }

    private static DynamicObject load(DynamicObject chg) {
        return Fixture.load(FORM, chg);
    }

    @Test
    void saveFillsDerivedFields() {
        DynamicObject chg = chg(rel);
        assertTrue(Fixture.errors(Fixture.run("save", FORM, chg)).isEmpty());
        // saved again, the leader rows are not repeated
        Fixture.run("save", FORM, chg);
        DynamicObject saved = load(chg);
        // Duration counts day(0) to day(9) inclusive: 9 - 0 + 1 = 10. The effective date is taken
        // from the start date.
        assertEquals(10L, saved.getLong("duration"));
        assertEquals(day(0), saved.getDate("b_effectivedate"));
        // companyout follows the company of bb_po_adminorg.
        assertEquals(bill.getLong("bb_po_adminorg.belongcompany"), saved.getLong("companyout"));
        assertEquals(501L, saved.getDynamicObjectCollection("porgleaderin").get(0).getLong("fbasedataid_id"));
        assertEquals(502L, saved.getDynamicObjectCollection("porgleaderout").get(0).getLong("fbasedataid_id"));
        // After the second save, each leader collection still holds exactly one row.
        assertEquals(1, saved.getDynamicObjectCollection("porgleaderin").size());
        assertEquals(1, saved.getDynamicObjectCollection("porgleaderout").size());
    }

    @Test
    void submitPutsBillInProcess() {
        DynamicObject chg = chg(rel);
        assertTrue(Fixture.errors(Fixture.run("submit", FORM, chg)).isEmpty());
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(chg.getPkValue())));
    }

    @Test
    void validatorsRefuseBillsBreakingTheirRule() {
        // 本单已在流转中不拦自己
        DynamicObject good = chg(rel, "billstatus", "B");
        // Each refused bill gets a relation of its own, so only one rule fires per bill; here the
        // end day(-1) falls before the start day(0).
        DynamicObject badDate = chg(rel(emp, 300), "enddate", day(-1));
        // 本单在流转中且排在前面，仍拦住另一张流转中的单据
        DynamicObject busyRel = rel(emp, 300);
        DynamicObject busy = chg(busyRel, "billstatus", "B");
        // other is made but never submitted; busy is refused, and the message names other's bill
        // number.
        DynamicObject other = chg(busyRel, "billstatus", "B");
        DynamicObject endingRel = rel(emp, 300);
        // A not-yet-ended end bill in status D, ending on day(7), blocks changes on that relation.
        row("ham_dispatchendbill", "bb_po_tid", endingRel, "billstatus", "D", "isend", false, "bb_po_enddate", day(7));
        DynamicObject ending = chg(endingRel);
        DynamicObject gone = chg(rel(row("hrpi_employee", "name", "李四", "ishired", false), 300));
        // Messages follow batch order, and the end-date message quotes the start date day(0).
        assertEquals(Arrays.asList("外派结束日期不可早于外派开始日期“" + HRDateTimeUtils.formatDate(day(0)) + "”",
            "所选人员“张三”已经存在于变更单（" + other.getString("billno") + "）中，不可发起变更。",
            "所选人员“张三”将于“" + HRDateTimeUtils.formatDate(day(7)) + "”结束外派，不可发起变更。",
            "该员工已离职导致无法继续发起申请。"),
            Fixture.errors(Fixture.run("submit", FORM, good, badDate, busy, ending, gone)));
        // Only good enters a workflow process; each refused bill has none.
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(good.getPkValue())));
        for (DynamicObject refused : new DynamicObject[] {badDate, busy, ending, gone}) {
            assertFalse(WorkflowServiceHelper.inProcess(String.valueOf(refused.getPkValue())));
        }
        // 外派已终止为致命错误，整批不再执行
        DynamicObject ended = chg(rel(emp, -1));
        DynamicObject fine = chg(rel(emp, 300));
        assertEquals(Collections.singletonList("所选人员“张三”外派已终止，不可发起变更。"),
            Fixture.errors(Fixture.run("save", FORM, fine, ended)));
        // fine is valid but unsaved: the fatal error stopped the batch, so no duration was
        // derived.
        assertNull(load(fine).get("duration"));
    }

    @Test
    void wfauditpassPutsChangeIntoEffect() {
        DynamicObject chg = chg(rel);
        DynamicObject endingRel = rel(emp, 300);
        row("ham_dispatchendbill", "bb_po_tid", endingRel, "billstatus", "D", "isend", false, "bb_po_enddate", day(7));
        DynamicObject ending = chg(endingRel);
        // The run reports no error even though ending is refused on effect.
        assertTrue(Fixture.errors(Fixture.run("wfauditpass", FORM, chg, ending)).isEmpty());
        DynamicObject effected = load(chg);
        // An effected bill has ba_po_chgtype 0 and a change record whose billid is the bill and
        // whose afterdata carries the new end date day(9).
        assertEquals("0", effected.getString("ba_po_chgtype"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(effected.getLong("affrecord"), "hpfs_chgrecord");
        assertEquals(chg.getPkValue(), record.get("billid"));
        assertEquals(day(9), record.getDate("afterdata.enddate"));
        // 生效被校验拒绝的单据不变更
        assertNull(load(ending).get("ba_po_chgtype"));
    }

    @Test
    void effectWritesChangeRecord() {
        // The employee's dispatch info row is what the record's beforedata must point to.
        DynamicObject info = row("hrpi_dispatchinfo", "employee", emp);
        DynamicObject record = row("hpfs_chgrecord");
        DynamicObject chg = chg(rel, "affrecord", record.getPkValue());
        DynamicObject noRecord = chg(rel(emp, 300));
        // Only chg has an affrecord to fill; noRecord has none but is effected all the same.
        assertTrue(Fixture.errors(Fixture.run("effect", FORM, chg, noRecord)).isEmpty());
        // The record is reloaded because the operation wrote to the stored record, not to this
        // object.
        record = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "hpfs_chgrecord");
        assertEquals("hrpi_dispatchinfo", record.get("entitynumber"));
        assertEquals(info.getPkValue(), record.getDynamicObject("beforedata").getPkValue());
        assertEquals(day(0), record.getDate("afterdata.startdate"));
        assertEquals(day(9), record.getDate("afterdata.enddate"));
        for (DynamicObject effected : new DynamicObject[] {load(chg), load(noRecord)}) {
            // Both bills get change type 0 and an effective date.
            assertEquals("0", effected.getString("ba_po_chgtype"));
            assertNotNull(effected.getDate("b_effectivedate"));
        }
    }

    @Test
    void aftereffectSyncsChangeStatus() {
        DynamicObject ok = chg(rel, "perchgstatus", "1");
        DynamicObject fail = chg(rel, "perchgstatus", "2");
        DynamicObject done = chg(rel, "perchgstatus", "9", "synresult", "1");
        assertTrue(Fixture.errors(Fixture.run("aftereffect", FORM, ok, fail, done)).isEmpty());
        // perchgstatus 1 is filled out to 1,3,9 with synresult 3. A value of 2 stays and gives
        // synresult 4, and 9 with synresult 1 is left at 1.
        assertEquals("1,3,9", load(ok).getString("perchgstatus"));
        assertEquals("3", load(ok).getString("synresult"));
        assertEquals("2", load(fail).getString("perchgstatus"));
        assertEquals("4", load(fail).getString("synresult"));
        assertEquals("1", load(done).getString("synresult"));
        DLock lock = DLock.create("hpfs_chg_" + fail.getPkValue());
        // With the lock named hpfs_chg_ plus the bill id held, a rerun on the failed bill moves
        // synresult from 4 to 2.
        lock.tryLock();
        Fixture.run("aftereffect", FORM, fail);
        lock.unlock();
        assertEquals("2", load(fail).getString("synresult"));
    }

    private DynamicObject stop(String operationKey) {
        // The bill starts effective (D) with a failed sync 4, and the reason arrives through the
        // option variable terminatersn.
        DynamicObject chg = chg(rel, "billstatus", "D", "synresult", "4");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminatersn", "原因");
        assertTrue(Fixture.errors(Fixture.run(operationKey, FORM, option, chg)).isEmpty());
        DynamicObject stopped = load(chg);
        assertEquals("F", stopped.getString("billstatus"));
        assertEquals("原因", stopped.getString("terminatersn"));
        // terminateuser is asserted as 10, and a stop time must be set.
        assertEquals(10L, stopped.getLong("terminateuser"));
        assertNotNull(stopped.getDate("terminatetime"));
        return stopped;
    }

    @Test
    void terminateStopsBill() {
        // terminate keeps the failed result 4.
        assertEquals("4", stop("terminate").getString("synresult"));
    }

    @Test
    void discardStopsBillWaitingSync() {
        // discard resets synresult to 1.
        assertEquals("1", stop("discard").getString("synresult"));
    }
}
