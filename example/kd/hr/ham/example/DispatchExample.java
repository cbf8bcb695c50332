/*
 * Example host part: signs a user in, puts an employee, the in and out organisations, the
 * employee's position relation and one in-first dispatch bill in draft into the stand-in store,
 * then runs the bill through save, submit and the workflow keys as the platform would, printing
 * the bill's statuses and the operation's errors after each step.
 */
package kd.hr.ham.example;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class DispatchExample {

    private DispatchExample() {
    }

    public static void main(String[] args) {
        // Because putData saves the bill, the loadSingle calls in run find it by its primary key.
        DynamicObject bill = putData();
        // The copy receives the primary key of a newly made ham_dispatch object, so the save step
        // works on a separate bill with its own key.
        DynamicObject newBill = bill.copy(bill.getDataEntityType());
        newBill.set("id", BusinessDataServiceHelper.newDynamicObject("ham_dispatch").getPkValue());
        run("save", "ham_dispatch", newBill);
        // From this step on, every call uses the original bill's key. run reloads the stored bill
        // each time, so each step starts from whatever the store holds after the step before it.
        run("submit", "ham_dispatchin", bill);
        // The in side's workflow keys run before the out side's, which is the order this bill was
        // set up for.
        run("dispin_auditing", "ham_dispatch", bill);
        run("dispin_auditpass", "ham_dispatch", bill);
        run("dispout_wfauditing", "ham_dispatch", bill);
        run("dispout_wfauditpass", "ham_dispatch", bill);
        // The bill is reloaded after the last step because effecttime and affrecord are set during
        // the effect hand-over, not by this code.
        DynamicObject effected = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ham_dispatch");
        System.out.printf("effecttime=%s affrecord=%s%n", effected.getDate("effecttime"), effected.get("affrecord"));
    }

    /**
     * 从存储中重新读出单据后按表单执行操作，并打印单据状态和操作错误
     */
    public static OperationResult run(String operationKey, String form, DynamicObject bill) {
        // Loading first hands the operation the stored state of the bill. When nothing is stored
        // under the key, loadSingle's null makes the operation fall back to the object that was
        // passed in.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), form);
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, form,
            new DynamicObject[] {stored == null ? bill : stored}, OperateOption.create());
        // Reloading after the operation means the printed statuses are the ones in the store. With
        // no stored bill, every status prints as null.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), form);
        System.out.printf("%-20s %-15s billstatus=%s instatus=%s outstatus=%s dispatchstatus=%s errors=%s%n",
            operationKey, form, after == null ? null : after.getString("billstatus"),
            after == null ? null : after.getString("instatus"), after == null ? null : after.getString("outstatus"),
            after == null ? null : after.getString("dispatchstatus"), result.getAllErrorInfo());
        // The result is returned for callers that want to check success; main ignores it.
        return result;
    }

    /**
     * 宿主的一份：登录，放入在职员工、调入调出组织（含公司和负责人）、员工任职和一张先入后出的暂存外派单
     */
    public static DynamicObject putData() {
        // Sets the current user to id 10 before any row is created or any operation runs.
        RequestContext.get().setCurrUserId(10L);
        // Clearing the store first means each run starts with only the rows put in below.
        BusinessDataServiceHelper.clear();
        Date today = HRDateTimeUtils.getNowDate();
        // The employee is created already hired, and the bill and the position relation below both
        // reference it.
        DynamicObject employee = row("hrpi_employee", "name", "张三", "number", "E001", "ishired", true);
        DynamicObject orgOut = org("调出部门");
        DynamicObject orgIn = org("调入部门");
        // Passing the job and the position through base gives them a boid equal to their id, so
        // lookups by boid find them.
        DynamicObject job = base(row("hbjm_jobhr"));
        DynamicObject position = base(row("hbpm_positionhr", "job", job));
        // Each organisation gets one charger row, so getOrgChargersMap would give the in
        // organisation's boid [501] and the out organisation's boid [502].
        row("haos_adminorgcharger", "adminorg", orgIn, "charger", 501L);
        row("haos_adminorgcharger", "adminorg", orgOut, "charger", 502L);
        // The relation runs from 365 days before today to 3650 days after it, so it is current
        // today. Its start date lies before the bill's start date of today, which lets
        // validateStartDate return null.
        DynamicObject relation = row("hrpi_empposorgrel", "employee", employee, "adminorg", orgOut,
            "startdate", HRDateTimeUtils.addDays(-365, today), "enddate", HRDateTimeUtils.addDays(3650, today),
            "isprimary", true, "isdeleted", false, "isquitassignment", false, "iscurrentdata", true);
        // The relation's organisation, orgOut, is the bill's out organisation. emporg and org both
        // take the in organisation's company, which is the same value setBMainOrg would compute.
        return row("ham_dispatch", "billno", "WP-0001", "bb_em_tid", employee, "bb_po_tid", relation,
            "bb_a_tid", row("hrpi_assignment"), "emporg", orgIn.get("belongcompany"), "org", orgIn.get("belongcompany"), "disoutinorder", "1",
            "billstatus", "A", "auditstatus", "A", "dispatchstatus", "1", "instatus", "1",
            "startdate", today, "enddate", HRDateTimeUtils.addDays(365, today),
            "bb_po_adminorg", orgOut, "ba_po_adminorg", orgIn, "ba_po_position", position, "ba_po_job", job,
            "ba_po_workplace", row("hbss_workplace"), "ba_a_country", row("bd_country"),
            "ba_a_empgroup", row("hbss_empgroup"), "disptype", row("ham_disptype"),
            "chgreason", row("hpfs_chgreason"), "affaction", row("hpfs_chgaction"));
    }

    private static DynamicObject org(String name) {
        // The company is a bos_org of the same name, saved by row before the admin organisation
        // that references it is created.
        return base(row("haos_adminorghr", "name", name, "belongcompany", row("bos_org", "name", name)));
    }

    /**
     * 基础资料的业务主键 boid 取其 id
     */
    public static DynamicObject base(DynamicObject row) {
        // The row has already been saved once by row, so this is a second save that adds the boid.
        row.set("boid", row.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * 新建并存入一行，参数为成对的属性名和值
     */
    public static DynamicObject row(String form, Object... nameValues) {
        // Each name sits at an even index with its value right after it. An odd count fails at
        // nameValues[i + 1], and a name that is not a String fails the cast. With no pairs, as in
        // row("bd_country"), the loop does not run and an empty row is saved.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(form);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        // Every row is saved as soon as it is built, so any row returned here can be referenced by
        // rows created later.
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
