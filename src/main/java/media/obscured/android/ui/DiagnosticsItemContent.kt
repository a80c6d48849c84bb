/*
 * Draws one diagnostic event as a card in a lazy list. The event at the given index is read from
 * the captured list. Its category, name, elapsed time and any key-value details become up to three
 * lines of text.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import media.obscured.android.data.DiagnosticEvent

/**
 * Holds the list the lazy list was built from, so the index-based content function can reach each
 * event.
 */
internal class DiagnosticsItemContent(
    private val items: List<DiagnosticEvent>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an out-of-range index throws instead of drawing an
        // empty card.
        val event = items[index]

        // The first line joins category and name. The second puts a plus sign before the elapsed
        // time, so 250 becomes "+250 ms".
        Card(
            colors = CardDefaults.cardColors(containerColor = panel),
            content = {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            text = "${event.category} · ${event.name}",
                            color = mint,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = "+${event.elapsedMs} ms",
                            color = muted,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        if (event.details.isNotEmpty()) {
                            // Shown only when the map is non-empty. Entries are joined as
                            // key=value with two spaces in the map's iteration order, so {a=1,
                            // b=2} renders as "a=1  b=2".
                            Text(
                                text = event.details.entries.joinToString(
                                    separator = "  ",
                                    transform = { "${it.key}=${it.value}" },
                                ),
                                modifier = Modifier.padding(top = 5.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                )
            }
        )
    }
}
