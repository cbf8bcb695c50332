/* Stand-in for the HR platform's person-model configuration service. */
package kd.sdk.hr.hrpi.business.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class HRPIEmployeeModelConfigServiceHelper {

    private HRPIEmployeeModelConfigServiceHelper() {
    }

    /** @return one configuration a number, holding it under "number" */
    public static List<Map<String, Object>> queryConfigByEntityNumberList(List<String> numbers) {
        return numbers.stream().map(number -> Collections.<String, Object>singletonMap("number", number))
                .collect(Collectors.toList());
    }
}
