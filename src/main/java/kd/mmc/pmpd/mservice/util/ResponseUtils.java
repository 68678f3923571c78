/*
 * Builds the response maps of the microservice: a success flag, a message and the data.
 */
package kd.mmc.pmpd.mservice.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseUtils {

    public static Map<String, Object> success(Object data) {
        return response(true, "success", data);
    }

    public static Map<String, Object> fail(String message) {
        return response(false, message, null);
    }

    private static Map<String, Object> response(boolean success, String message, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", success);
        response.put("message", message);
        response.put("data", data);
        return response;
    }
}
