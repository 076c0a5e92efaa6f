/*
 * Builds the list of scheduled guard plans for one token inside listContainer and clears and
 * rebuilds every child view on each invoke. Plans are loaded from GuardPlanScheduler as a JSON
 * array, and the entries whose parent_token matches are drawn as cards. Each card shows the start
 * time, label, day summary, action, status, next trigger and an optional last result. The toggle
 * and delete buttons write through GuardPlanScheduler and then call the function held in
 * renderPlans, so the list is redrawn from storage after each change. renderPlans.element must be
 * set before any click, or the handler throws.
 */
package com.fenranix.guardian

import kotlin.jvm.internal.Ref

/**
 * Implements Function0 so an instance can be stored in a () -> Unit slot and invoked like a
 * lambda, including from its own click handlers through renderPlans.
 */
class GuardPlanListRenderer constructor(
    private val listContainer: android.widget.LinearLayout,
    private val activity: com.fenranix.guardian.MainActivity,
    private val token: String,
    private val renderPlans: Ref.ObjectRef<() -> Unit>
) : Function0<Unit> {

    override fun invoke() {
        // Clearing first makes each call a full rebuild; without it, the re-render after a toggle
        // or delete would append a second set of cards below the old ones.
        listContainer.removeAllViews()
        val allPlans = GuardPlanScheduler.loadPlans(activity)
        // optJSONObject yields null for entries that are not objects, and mapNotNull drops them,
        // so a malformed entry is skipped instead of throwing.
        val plans = (0 until allPlans.length()).mapNotNull {
            allPlans.optJSONObject(it)
        }
        // Only the plans belonging to this parent token are shown
        val currentPlans = plans.filter {
            it.optString("parent_token") == token
        }
        // The placeholder box is added only when no plan matches the token; the card loop below
        // then runs zero times.
        if (currentPlans.isEmpty()) {
            val emptyView = android.widget.LinearLayout(activity)
            emptyView.setOrientation(android.widget.LinearLayout.VERTICAL)
            emptyView.setGravity(android.view.Gravity.CENTER)
            emptyView.setBackground(
                activity.roundedStroke(
                    -328707,
                    activity.getDp(14),
                    -1710614,
                    activity.getDp(1)
                )
            )
            emptyView.setPadding(
                activity.getDp(12),
                activity.getDp(14),
                activity.getDp(12),
                activity.getDp(14)
            )
            val emptyTitle =
                activity.text("\u8fd8\u6ca1\u6709\u5b88\u62a4\u8ba1\u5212", 14, -16777216, android.graphics.Typeface.BOLD)
            emptyTitle.setGravity(android.view.Gravity.CENTER)
            emptyView.addView(emptyTitle)
            val emptyHint = activity.text(
                "\u5728\u4e0b\u65b9\u9009\u62e9\u65e5\u671f\u3001\u65f6\u95f4\u548c\u52a8\u4f5c\u540e\u6dfb\u52a0",
                12,
                -7434605,
                android.graphics.Typeface.NORMAL
            )
            emptyHint.setGravity(android.view.Gravity.CENTER)
            activity.topMargin(emptyHint, 3)
            emptyView.addView(emptyHint)
            listContainer.addView(emptyView)
        }
        // The index is kept only so the first card can skip the top margin.
        for (index in currentPlans.indices) {
            val plan = currentPlans[index]
            // A plan saved without an enabled flag counts as enabled.
            val enabled = plan.optBoolean("enabled", true)
            val planId = plan.optString("id")
            // Computed once and reused both as the fallback label and in the summary line.
            val actionText = GuardPlanScheduler.actionLabel(plan.optString("action"), plan.optJSONObject("params"))
            // A blank or missing label falls back to actionText; the inner lambda is invoked at
            // once, so the fallback is just actionText itself.
            val label = plan.optString("label").ifBlank {
                {
                    actionText
                }()
            }
            val card = android.widget.LinearLayout(activity)
            card.setOrientation(android.widget.LinearLayout.VERTICAL)
            // Fill and border colours both switch on enabled, so paused cards look different from
            // active ones.
            card.setBackground(
                activity.roundedStroke(
                    (if (enabled) {
                        -1
                    } else {
                        -526086
                    }), activity.getDp(14), (if (enabled) {
                        -2234894
                    } else {
                        -1710614
                    }), activity.getDp(1)
                )
            )
            card.setPadding(
                activity.getDp(11),
                activity.getDp(10),
                activity.getDp(11),
                activity.getDp(10)
            )
            // Spacing goes only between cards, so the first card sits flush with the top of the
            // container.
            if (index > 0) {
                activity.topMargin(card, 7)
            }
            val headerRow = android.widget.LinearLayout(activity)
            headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL)
            // Falls back to a placeholder when the plan has no start time.
            val start = plan.optString("start", "--:--")
            val startText = activity.text(
                start,
                21,
                (if (enabled) {
                    -16745729
                } else {
                    -7434605
                }),
                android.graphics.Typeface.BOLD
            )
            // The minimum width keeps the info columns of all cards aligned, whatever the length
            // of the start text.
            startText.setMinWidth(activity.getDp(58))
            headerRow.addView(startText)
            val infoColumn = android.widget.LinearLayout(activity)
            infoColumn.setOrientation(android.widget.LinearLayout.VERTICAL)
            // Zero width with weight 1 lets the info column fill the space between the start time
            // and the status badge; -2 is WRAP_CONTENT for the height.
            val infoParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
            infoParams.leftMargin = activity.getDp(10)
            infoColumn.setLayoutParams(infoParams)
            val labelText = activity.text(label, 14, -16777216, android.graphics.Typeface.BOLD)
            // A single line with an end ellipsis keeps a long label from pushing the status badge
            // out of the row.
            labelText.setMaxLines(1)
            labelText.setEllipsize(android.text.TextUtils.TruncateAt.END)
            infoColumn.addView(labelText)
            // Joins the day summary from the days array and actionText with a middle dot.
            val summaryText = activity.text(
                GuardPlanScheduler.daySummary(plan.optJSONArray("days")) + " \u00b7 " + actionText,
                12,
                -7434605,
                android.graphics.Typeface.NORMAL
            )
            activity.topMargin(summaryText, 2)
            summaryText.setMaxLines(1)
            summaryText.setEllipsize(android.text.TextUtils.TruncateAt.END)
            infoColumn.addView(summaryText)
            headerRow.addView(infoColumn)
            // The badge text, text colour and fill below all depend on enabled.
            val statusText = activity.text(
                (if (enabled) {
                    "\u5df2\u542f\u7528"
                } else {
                    "\u5df2\u6682\u505c"
                }), 11, (if (enabled) {
                    -13318311
                } else {
                    -7434605
                }), android.graphics.Typeface.BOLD
            )
            statusText.setGravity(android.view.Gravity.CENTER)
            statusText.setBackground(
                activity.rounded(
                    (if (enabled) {
                        -1443601
                    } else {
                        -1183757
                    }), activity.getDp(11)
                )
            )
            statusText.setPadding(
                activity.getDp(7),
                activity.getDp(3),
                activity.getDp(7),
                activity.getDp(3)
            )
            headerRow.addView(statusText)
            card.addView(headerRow)
            val actionRow = android.widget.LinearLayout(activity)
            actionRow.setGravity(android.view.Gravity.CENTER_VERTICAL)
            activity.topMargin(actionRow, 8)
            // Next-trigger text comes from GuardPlanScheduler.nextTriggerText, computed from the
            // whole plan object.
            val nextText = activity.text(
                (("" + "\u4e0b\u6b21\uff1a") + GuardPlanScheduler.nextTriggerText(plan)),
                12,
                -7434605,
                android.graphics.Typeface.NORMAL
            )
            // The weight makes this text take the free width, which pushes the toggle and delete
            // buttons to the row's end.
            nextText.setLayoutParams(android.widget.LinearLayout.LayoutParams(0, -2, 1f))
            actionRow.addView(nextText)
            val toggleText = activity.text(
                (if (enabled) {
                    "\u6682\u505c"
                } else {
                    "\u542f\u7528"
                }), 12, (if (enabled) {
                    -27392
                } else {
                    -13318311
                }), android.graphics.Typeface.BOLD
            )
            toggleText.setPadding(
                activity.getDp(8),
                activity.getDp(4),
                activity.getDp(8),
                activity.getDp(4)
            )
            // enabled is captured when the card is drawn, so a card drawn with enabled true writes
            // false. The re-render that follows rebuilds the cards, so the next click reads the
            // stored state again.
            toggleText.setOnClickListener {
                GuardPlanScheduler.setPlanEnabled(activity, planId, !enabled)
                activity.mark((if (enabled) {
                    "\u8ba1\u5212\u5df2\u6682\u505c"
                } else {
                    "\u8ba1\u5212\u5df2\u542f\u7528"
                }))
                (renderPlans.element ?: throw UninitializedPropertyAccessException("renderPlans"))()
            }
            actionRow.addView(toggleText)
            val deleteText = activity.text("\u5220\u9664", 12, -50384, android.graphics.Typeface.BOLD)
            val deleteParams = android.widget.LinearLayout.LayoutParams(-2, -2)
            deleteParams.leftMargin = activity.getDp(4)
            deleteText.setLayoutParams(deleteParams)
            deleteText.setPadding(
                activity.getDp(8),
                activity.getDp(4),
                activity.getDp(8),
                activity.getDp(4)
            )
            deleteText.setOnClickListener {
                // The plan is removed by id and the list redrawn, which also drops this card and
                // its listener.
                GuardPlanScheduler.removePlan(activity, planId)
                activity.mark("\u5df2\u5220\u9664\u8be5\u5b88\u62a4\u8ba1\u5212")
                (renderPlans.element ?: throw UninitializedPropertyAccessException("renderPlans"))()
            }
            actionRow.addView(deleteText)
            card.addView(actionRow)
            // The last-result line is added only for a non-blank message; last_success defaults to
            // false, so a message without the flag gets the second colour.
            val lastMessage = plan.optString("last_message")
            if (!lastMessage.isBlank()) {
                val lastText = activity.text(
                    ("\u4e0a\u6b21\uff1a" + lastMessage), 11, (if (plan.optBoolean(
                            "last_success", false
                        )
                    ) {
                        -13318311
                    } else {
                        -27392
                    }), android.graphics.Typeface.NORMAL
                )
                activity.topMargin(lastText, 5)
                lastText.setMaxLines(1)
                lastText.setEllipsize(android.text.TextUtils.TruncateAt.END)
                card.addView(lastText)
            }
            listContainer.addView(card)
        }
    }
}
