/*
 * Stateless function object that delegates to policyAppLabel to get an app entry's display label.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal object PolicyAppLabelMapper : (JSONObject) -> CharSequence {
    override fun invoke(app: JSONObject): CharSequence = policyAppLabel(app)
}
