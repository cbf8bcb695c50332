/*
 * Runs save or submit through Fixture on batches of variants of one example bill and checks which
 * validator message each variant gets. Variants are Fixture.copy results with a field changed, so
 * passing and failing bills share a run and errs tells their messages apart by primary key, while
 * has matches part of a message. rel and row store assignments or other records before a run to
 * trigger checks on existing data. Where a submit should pass, a stored status shows the bill went
 * through.
 */
package kd.hr.ham.opplugin.validate;

import static kd.hr.ham.example.DispatchExample.base;
import static kd.hr.ham.example.DispatchExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.ham.Fixture;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The business-rule validators as the metadata binds them: save on ham_dispatch (refused by the licence
 * check anyway, so only the validator's own message counts), submit on ham_dispatchin / ham_dispatchout.
 */
class DispatchValidatorsTest {

    private DynamicObject bill;

    /**
     * Set per test instance, which JUnit 5 creates per test method by default, so assignment dates
     * count from the day the test runs.
     */
    private final Date today = HRDateTimeUtils.getNowDate();

    @BeforeEach
    void setUp() {
        bill = Fixture.reset();
    }

    @Test
    void applyDateValidatorChecksRequiredFieldsByPageAndOrder() {
        // outNoType is out-first without a dispatch type and inNoPlace lacks the resident
        // workplace; each page asks for its own field.
        DynamicObject outNoType = Fixture.copy(bill, "disoutinorder", "2", "disptype", null);
        DynamicObject inNoPlace = Fixture.copy(bill, "ba_po_workplace", null);
        // the out page with order 1 checks nothing: the bill goes through
        DynamicObject outFirst = Fixture.copy(bill, "ba_po_workplace", null, "disptype", null, "chgreason", null);
        OperationResult out = Fixture.run("submit", "ham_dispatchout", outFirst, outNoType);
        assertTrue(errs(out, outFirst).isEmpty());
        // outstatus "2" shows outFirst was submitted despite its three empty fields.
        assertEquals("2", Fixture.load("ham_dispatch", outFirst).getString("outstatus"));
        assertTrue(errs(out, outNoType).contains("请按要求填写“外派类型”。"));
        assertTrue(errs(Fixture.run("submit", "ham_dispatchin", inNoPlace), inNoPlace).contains("请按要求填写“常驻工作地”。"));
    }

    @Test
    void directValidatorRejectsBatchDuplicatesAndExistingPrimaryAssignment() {
        String batch = "批量外派中存在相同岗位/职位的任职";
        String primary = "在调入组织已存在相同岗位/职位的主任职";
        List<String> ok = Fixture.errors(Fixture.run("save", "ham_dispatch", bill));
        // Saved alone, the bill gets neither message.
        assertFalse(has(ok, batch) || has(ok, primary));
        // samePos clears the job and sameJob the position, so each still shares one with bill; in
        // one save all three get the batch message.
        DynamicObject samePos = Fixture.copy(bill, "ba_po_job", null);
        DynamicObject sameJob = Fixture.copy(bill, "ba_po_position", null);
        OperationResult dup = Fixture.run("save", "ham_dispatch", bill, samePos, sameJob);
        assertTrue(has(errs(dup, samePos), batch) && has(errs(dup, sameJob), batch) && has(errs(dup, bill), batch));
        // A stored primary assignment on the same organisation, position and job brings the
        // primary message.
        rel("isprimary", true);
        assertTrue(has(Fixture.errors(Fixture.run("save", "ham_dispatch", bill)), primary));
    }

    @Test
    void posAndStdPosValidatorRejectsPositionOfAnotherJob() {
        // otherJob keeps the position under a new job J2: bill passes to B, otherJob stays A with
        // a message naming J2.
        DynamicObject otherJob = Fixture.copy(bill, "ba_po_job", base(row("hbjm_jobhr", "name", "J2")));
        OperationResult r = Fixture.run("submit", "ham_dispatchin", bill, otherJob);
        assertTrue(errs(r, bill).isEmpty());
        assertEquals("B", Fixture.load("ham_dispatch", bill).getString("billstatus"));
        assertTrue(has(errs(r, otherJob), "所属职位不是所选职位“J2”"));
        assertEquals("A", Fixture.load("ham_dispatch", otherJob).getString("billstatus"));
    }

    @Test
    void positionValidatorRejectsCurrentAssignmentOnSamePositionOrJob() {
        String msg = "已存在相同岗位的任职";
        // the in-organisation's current version has an id other than its business object id
        bill = Fixture.copy(bill, "ba_po_adminorg", row("haos_adminorghr", "boid", bill.get("ba_po_adminorg.id")));
        assertFalse(has(Fixture.errors(Fixture.run("save", "ham_dispatch", bill)), msg));
        // With a current assignment from 10 days ago to 10 days ahead, bill and byJob are refused;
        // later starts 11 days ahead, after that assignment ends, and escapes this message.
        rel("iscurrentdata", true);
        DynamicObject byJob = Fixture.copy(bill, "ba_po_position", null);
        DynamicObject later = Fixture.copy(bill, "startdate", HRDateTimeUtils.addDays(11, today));
        OperationResult r = Fixture.run("save", "ham_dispatch", bill, byJob, later);
        assertTrue(errs(r, bill).contains("张三在" + HRDateTimeUtils.formatDate(today) + msg + "，请重新调整。"));
        assertTrue(has(errs(r, byJob), msg));
        assertFalse(has(errs(r, later), msg));
    }

    @Test
    void processValidatorRejectsEmployeeOnAnotherBillInProgress() {
        String msg = "所选人员“张三”已经存在于外派单（";
        DynamicObject draft = Fixture.copy(bill);
        // on save a draft counts as in progress, on submit it does not
        assertTrue(errs(Fixture.run("save", "ham_dispatch", bill), bill)
            .contains(msg + draft.getString("billno") + "）中，不可发起外派。"));
        assertTrue(errs(Fixture.run("submit", "ham_dispatchin", bill), bill).isEmpty());
        // Submitting draft is refused with a message naming WP-0001, and draft stays at billstatus
        // A.
        assertTrue(errs(Fixture.run("submit", "ham_dispatchin", draft), draft).contains(msg + "WP-0001）中，不可发起外派。"));
        assertEquals("A", Fixture.load("ham_dispatch", draft).getString("billstatus"));
    }

    @Test
    void statusValidatorRejectsEmployeeInDispatchAssignment() {
        String msg = "所选人员“张三”已在外派中，不可发起外派。";
        DynamicObject category = BusinessDataServiceHelper.newDynamicObject("hbjm_poscategory");
        // Both assignments below carry a position type whose category has id 1040.
        category.set("id", 1040L);
        DynamicObject posType = row("hbjm_postype", "postcategory", category);
        // an assignment that ended yesterday is no longer counted, one starting today is
        row("hrpi_empposorgrel", "employee", bill.get("bb_em_tid"), "postype", posType,
            "startdate", HRDateTimeUtils.addDays(-30, today), "enddate", HRDateTimeUtils.addDays(-1, today), "isdeleted", false);
        assertFalse(Fixture.errors(Fixture.run("save", "ham_dispatch", bill)).contains(msg));
        row("hrpi_empposorgrel", "employee", bill.get("bb_em_tid"), "postype", posType, "startdate", today,
            "enddate", HRDateTimeUtils.addDays(30, today), "isdeleted", false);
        // The assignment starting today makes the save report the message.
        assertTrue(Fixture.errors(Fixture.run("save", "ham_dispatch", bill)).contains(msg));
    }

    @Test
    void startDateValidatorRejectsMissingOrEarlyStartDate() {
        // same starts on relStart, 365 days ago, and passes to B; early starts a day before and
        // gets relStart in its message; none gets the fill-in message.
        Date relStart = HRDateTimeUtils.addDays(-365, today);
        DynamicObject same = Fixture.copy(bill, "startdate", relStart);
        DynamicObject early = Fixture.copy(bill, "startdate", HRDateTimeUtils.addDays(-1, relStart));
        DynamicObject none = Fixture.copy(bill, "startdate", null);
        OperationResult r = Fixture.run("submit", "ham_dispatchin", same, early, none);
        assertTrue(errs(r, same).isEmpty());
        assertEquals("B", Fixture.load("ham_dispatch", same).getString("billstatus"));
        assertTrue(errs(r, early).contains("外派开始日期不能早于任职开始日期“" + HRDateTimeUtils.formatDate(relStart) + "”。"));
        assertTrue(errs(r, none).contains("请填写外派开始日期。"));
    }

    @Test
    void orgAndEmpOrgValidatorRejectsEmployeeOrgOtherThanBillOrg() {
        String msg = "人员不在单据的人事管理组织的管理权限范围内。";
        DynamicObject otherOrg = row("bos_org");
        DynamicObject wrong = Fixture.copy(bill, "emporg", otherOrg);
        DynamicObject approved = Fixture.copy(bill, "emporg", otherOrg, "instatus", "3");
        // emporg set to another organisation is refused, but not when instatus is already 3 or
        // bb_a_tid is empty.
        DynamicObject noAssignment = Fixture.copy(bill, "emporg", otherOrg, "bb_a_tid", null);
        OperationResult r = Fixture.run("submit", "ham_dispatchin", bill, wrong, approved, noAssignment);
        assertTrue(errs(r, bill).isEmpty());
        assertEquals("2", Fixture.load("ham_dispatch", bill).getString("instatus"));
        assertTrue(errs(r, wrong).contains(msg));
        assertFalse(errs(r, approved).contains(msg) || errs(r, noAssignment).contains(msg));
    }

    /** An assignment of the bill's employee on its in-organisation, position and job, from 10 days ago for 20 days. */
    private void rel(String flag, boolean value) {
        // The flag pair goes last, so each call stores one assignment marked by isprimary or
        // iscurrentdata.
        row("hrpi_empposorgrel", "employee", bill.get("bb_em_tid"), "adminorg", bill.get("ba_po_adminorg"),
            "position", bill.get("ba_po_position"), "job", bill.get("ba_po_job"), "startdate",
            HRDateTimeUtils.addDays(-10, today), "enddate", HRDateTimeUtils.addDays(10, today), "isdeleted", false,
            "isquitassignment", false, flag, value);
    }

    private static List<String> errs(OperationResult result, DynamicObject bill) {
        return result.getAllErrorInfo().stream().filter(e -> bill.getPkValue().equals(e.getPkValue()))
            .map(e -> e.getMessage()).collect(Collectors.toList());
    }

    private static boolean has(List<String> errors, String part) {
        // Matches a fragment, for messages that carry names or numbers around it.
        return errors.stream().anyMatch(e -> e.contains(part));
    }
}
