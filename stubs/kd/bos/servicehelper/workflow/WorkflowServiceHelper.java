/*
 * Stand-in for the platform's workflow service: only which business keys are in process.
 */
package kd.bos.servicehelper.workflow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkflowServiceHelper {

    private static final Set<String> IN_PROCESS = ConcurrentHashMap.newKeySet();

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return IN_PROCESS.contains(businessKey);
    }

    public static void abandonByBusienssKey(String businessKey) {
        IN_PROCESS.remove(businessKey);
    }

    /**
     * 宿主用：提交后单据进入流程
     */
    public static void start(String businessKey) {
        IN_PROCESS.add(businessKey);
    }
}
