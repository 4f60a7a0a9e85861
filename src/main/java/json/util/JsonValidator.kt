package json.util

import org.json.JSONObject

abstract class JsonValidator {
    companion object JsonValidatorCompanion {
        /**
         * Check validity of JSON
         * 
         * @param jsonString String encapsulating json
         * 
         * @return boolean representing whether valid json
         */
        fun isValidJson(jsonString: String): Boolean {
            if (jsonString.isEmpty()) return false
            try {
                // Only a JSON object passes; a top-level array such as "[1]" or a bare value is
                // rejected.
                JSONObject(jsonString)
            } catch (e: Exception) {
                return false
            }
            return true
        }
    }
}
