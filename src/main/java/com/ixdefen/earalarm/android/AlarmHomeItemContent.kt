/*
 * Shows one alarm as a card in a lazy list that the user can swipe away. A swipe from end to start
 * removes the alarm from the shared list, saves what is left and cancels its schedule. A tap
 * builds a click handler from the shared editor state holders. The card body comes from
 * AlarmHomeCardContent.
 */
package com.ixdefen.earalarm.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AlarmHomeItemContent(
    items: List<Alarm>,
    index: Int,
    activity: MainActivity,
    alarms: MutableState<List<Alarm>>,
    editingId: MutableState<String?>,
    pickedHour: MutableIntState,
    pickedMinute: MutableIntState,
    pickedDays: MutableState<Set<Int>>,
    showEditor: MutableState<Boolean>,
    showPermissionSettings: MutableState<Boolean>,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val alarm = items[index]
    // Swiping from end to start deletes the alarm and cancels its schedule
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                // Filters the list held in alarms, not items, and drops every entry that has this
                // id.
                val remaining = alarmHomeAlarms(alarms).filter { it.id != alarm.id }
                // The remaining list is persisted before the schedule is cancelled.
                alarmHomePersist(activity, alarms, remaining)
                AlarmScheduler.cancel(activity, alarm.id)
                // Returning true lets the box settle in the dismissed position.
                true
            } else {
                // Any other target value is refused, so the row springs back and nothing is
                // deleted.
                false
            }
        },
    )

    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = swipeRowContent,
        content = {
            Card(
                onClick = remember(alarm) {
                    // remember(alarm) keeps one handler across recompositions and builds a new one
                    // only when the alarm changes.
                    AlarmHomeCardClick(
                        alarm,
                        editingId,
                        pickedHour,
                        pickedMinute,
                        pickedDays,
                        showEditor,
                    )
                },
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                content = AlarmHomeCardContent(alarm, activity, alarms, showPermissionSettings),
            )
        },
    )
}
