package com.daltenix.eyeEar.data

/**
 * Reply of the Azure-config request: the speech key and its region.
 */
data class AzureConfigResult(val rows: Rows? = null) {
    data class Rows(val azureApiKey: String? = null, val area: String? = null)
}
