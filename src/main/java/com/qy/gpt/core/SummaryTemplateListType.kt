/*
 * Captures the generic list type for Gson when deserializing summary template entries.
 */
package com.qy.gpt.core

import com.google.gson.reflect.TypeToken

class SummaryTemplateListType : TypeToken<List<ECSummaryTemplateTypeResult>>() {}
