/*
 * Renders a clickable FAQ card for the question/answer pair at a given index, showing the answer
 * only while the card is expanded. A click flips an expanded flag that is remembered per question.
 * FaqItem reuses the same card by wrapping one pair in a single-item list and rendering index 0.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors

class FaqSheetItemContent(private val items: List<*>) {

    @Composable
    operator fun invoke(index: Int) {
        // Elements must be Pairs of two Strings, and index must lie within the list's bounds.
        val (question, answer) = items[index] as Pair<String, String>
        // Keyed by question, so the card falls back to collapsed whenever a different question
        // occupies this slot; it starts collapsed.
        var expanded by remember(question) { mutableStateOf(false) }
        Card(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            shape = RoundedCornerShape(14.dp)
        ) {
            Column(Modifier.padding(15.dp)) {
                Text(question, fontWeight = FontWeight.Bold)
                // While collapsed, only the bold question is composed.
                if (expanded) {
                    Text(
                        answer,
                        modifier = Modifier.padding(top = 8.dp),
                        fontSize = 13.sp,
                        color = WelveNixColors.Muted,
                        lineHeight = 20.sp
                    )
                }
            }
        }
    }
}

/** One FAQ entry: the same card as FaqSheet's list items. */
@Composable
fun FaqItem(item: Pair<String, String>) = FaqSheetItemContent(listOf(item))(0)
