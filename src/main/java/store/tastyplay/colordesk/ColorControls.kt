/*
 * Compose building blocks for a photo color editor: slider controls, tone, light, color, chroma
 * and curve panels, a curve preview, a geometry panel, a histogram plot and a naming dialog. The
 * panels read the current values from a ColorProject, build a changed copy of Adjustments or
 * Geometry, wrap it with editState(p).copy(...) and hand the result to the edit callback. The
 * caller owns all persistent state; these composables hold only transient input such as a slider
 * position mid-drag or dialog text. Control reports a value only when a drag ends, so each gesture
 * produces one edit rather than one per frame.
 */
package store.tastyplay.colordesk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Shows a label and a formatted readout above a slider spanning range. The state is keyed on
 * value, so when the caller passes back the committed value, or any new one, the slider resets to
 * it. The default format prints the plain integer, while callers pass scaled formats such as "%.2f
 * EV".
 */
@Composable
fun Control(
    label: String,
    value: Int,
    range: IntRange,
    enabled: Boolean,
    format: (Int) -> String = { "$it" },
    change: (Int) -> Unit
) {
    // The slider keeps its live position locally; the new value is reported only when the drag ends.
    val state = remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text(label)
            // The readout uses the rounded live position, so it follows the thumb during a drag
            // before anything is committed.
            Text(format(state.floatValue.roundToInt()), style = MaterialTheme.typography.labelLarge)
        }
        // The slider has no steps and moves over floats. The rounding in the readout and in
        // onValueChangeFinished maps it back to the integer range, so 12.6 shows and commits as
        // 13.
        Slider(
            value = state.floatValue,
            onValueChange = { state.floatValue = it },
            enabled = enabled,
            valueRange = range.first.toFloat()..range.last.toFloat(),
            onValueChangeFinished = { change(state.floatValue.roundToInt()) },
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
        )
    }
}

@Composable
fun AdjustmentPanel(
    p: ColorProject,
    panel: String,
    enabled: Boolean,
    edit: (EditState) -> Unit
) {
    val a = p.adjust
    // Each change rebuilds the whole EditState from the project and replaces only adjust, so every
    // other field keeps what editState(p) returns.
    fun set(copy: Adjustments) = edit(editState(p).copy(adjust = copy))
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // The panel is matched against fixed names. Any other string leaves the column empty.
        when (panel) {
            "Тон" -> {
                Control("Тени", a.shadows, -100..100, enabled) { set(a.copy(shadows = it)) }
                Control("Света", a.highlights, -100..100, enabled) { set(a.copy(highlights = it)) }
                Control("Виньетка", a.vignette, 0..100, enabled) { set(a.copy(vignette = it)) }
            }

            "Свет" -> {
                // Exposure is stored in hundredths of a stop: -200..200 displays as -2.00..2.00
                // EV, and 150 shows "1.50 EV".
                Control("Экспозиция", a.exposure, -200..200, enabled, { "%.2f EV".format(it / 100.0) }) {
                    set(a.copy(exposure = it))
                }
                Control("Контраст", a.contrast, -100..100, enabled) { set(a.copy(contrast = it)) }
                // Gamma uses the same hundredths scale, so 50..200 reads as 0.50..2.00 and 100 is
                // 1.00.
                Control("Гамма", a.gamma, 50..200, enabled, { "%.2f".format(it / 100.0) }) { set(a.copy(gamma = it)) }
            }

            "Цвет" -> {
                Control("Температура", a.temperature, -100..100, enabled) { set(a.copy(temperature = it)) }
                Control("Оттенок", a.tint, -100..100, enabled) { set(a.copy(tint = it)) }
                Control("Насыщенность", a.saturation, -100..100, enabled) { set(a.copy(saturation = it)) }
            }

            "Хрома" -> {
                Control("Красочность", a.vibrance, -100..100, enabled) { set(a.copy(vibrance = it)) }
                Control("Монохром", a.monochrome, 0..100, enabled) { set(a.copy(monochrome = it)) }
                Text(
                    "Красочность сильнее меняет слабые цвета. Температура и оттенок — условные шкалы, не кельвины.",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            "Кривая" -> {
                Curve(a)
                // curve1..curve3 are output percentages at inputs 25, 50 and 75. The ranges
                // 10..40, 40..60 and 60..90 meet only at 40 and 60, so the three outputs can never
                // cross and stay in non-decreasing order.
                Control("Выход при входе 25%", a.curve1, 10..40, enabled, { "$it%" }) { set(a.copy(curve1 = it)) }
                Control("Выход при входе 50%", a.curve2, 40..60, enabled, { "$it%" }) { set(a.copy(curve2 = it)) }
                Control("Выход при входе 75%", a.curve3, 60..90, enabled, { "$it%" }) { set(a.copy(curve3 = it)) }
            }
        }
    }
}

/**
 * Draws a preview of the tone curve as a polyline over a quarter grid. It is for display only and
 * takes no input.
 */
@Composable
fun Curve(a: Adjustments) {
    val c = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    Canvas(Modifier
        .fillMaxWidth()
        .height(64.dp)) {
        // i runs over 0..4, giving five lines in each direction, with the outer ones on the canvas
        // edges.
        for (i in 0..4) {
            drawLine(
                grid,
                Offset(size.width * i / 4, 0f),
                Offset(size.width * i / 4, size.height)
            )
            drawLine(
                grid,
                Offset(0f, size.height * i / 4),
                Offset(size.width, size.height * i / 4)
            )
        }
        // The endpoints are fixed at 0 and 100, so only the three middle points move. X is evenly
        // spaced at quarters. Y is inverted because canvas y grows downward: on a 64 dp canvas,
        // curve2 = 50 lands at y = 32 dp.
        val values = listOf(0, a.curve1, a.curve2, a.curve3, 100)
        val path = Path()
        values.forEachIndexed { index, value ->
            val x = size.width * index / 4
            val y = size.height * (1f - value / 100f)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            drawCircle(c, 3.dp.toPx(), Offset(x, y))
        }
        drawPath(path, c, style = Stroke(2.dp.toPx()))
    }
}

@Composable
fun GeometryPanel(
    p: ColorProject,
    enabled: Boolean,
    zoomMode: Boolean,
    edit: (EditState) -> Unit
) {
    val g = p.geometry
    fun set(copy: Geometry) = edit(editState(p).copy(geometry = copy))
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // zoomMode switches between two sets of controls: orientation and frame ratio, or zoom and
        // framing offsets.
        if (!zoomMode) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each press adds a quarter turn, and the modulo wraps 3 back to 0, so turns stays
                // within 0..3.
                OutlinedButton(onClick = { set(g.copy(turns = (g.turns + 1) % 4)) }, enabled = enabled) {
                    Icon(Icons.Outlined.Refresh, null)
                    Text("90°")
                }
                FilterChip(
                    g.mirror,
                    { set(g.copy(mirror = !g.mirror)) },
                    { Text("Зеркало") },
                    enabled = enabled
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // RATIOS supplies (name, label) pairs. A chip is selected when g.ratio equals its
                // name, and choosing it stores that name.
                RATIOS.forEach { (name, label) ->
                    FilterChip(g.ratio == name, { set(g.copy(ratio = name)) }, { Text(label) }, enabled = enabled)
                }
            }
            Text(
                "Форма кадра применяется после поворота и зеркала. Положение и приближение задайте в «Кадр».",
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Zoom uses hundredths: 100..300 displays as 1.00×..3.00×.
            Control("Крупнее", g.zoom, 100..300, enabled, { "%.2f×".format(it / 100.0) }) {
                set(g.copy(zoom = it))
            }
            Control("Кадр по горизонтали", g.shiftX, -100..100, enabled) { set(g.copy(shiftX = it)) }
            Control("Кадр по вертикали", g.shiftY, -100..100, enabled) { set(g.copy(shiftY = it)) }
        }
    }
}


@Composable
fun HistogramView(h: Histogram) {
    val c = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    // The tallest bin sets the vertical scale. coerceAtLeast(1) and the ?: 1 fallback keep the
    // divisor non-zero for all-zero or empty bins.
    val maxValue = h.bins.maxOrNull()?.coerceAtLeast(1) ?: 1
    Column {
        Canvas(Modifier
            .fillMaxWidth()
            .height(36.dp)) {
            drawLine(grid, Offset(0f, size.height), Offset(size.width, size.height))
            val path = Path()
            // The path starts and ends on the baseline and is closed, so the fill covers the area
            // under the histogram.
            path.moveTo(0f, size.height)
            // Bin i sits at i/255 of the width, so with 256 bins the first and last land exactly
            // on the left and right edges.
            h.bins.forEachIndexed { i, v ->
                path.lineTo(
                    size.width * i / 255,
                    size.height * (1f - v.toFloat() / maxValue)
                )
            }
            path.lineTo(size.width, size.height)
            path.close()
            drawPath(path, c.copy(alpha = .60f))
        }
        // dark and light are shown as percentages of all counted pixels, for example 500 of 2000
        // gives 25.0%. With zero pixels both fall back to 0, so the label never shows the NaN or
        // infinity that dividing by zero would produce.
        val dark = if (h.pixels == 0) 0.0 else h.dark * 100.0 / h.pixels
        val light = if (h.pixels == 0) 0.0 else h.light * 100.0 / h.pixels
        Text(
            "Гистограмма предпросмотра · тёмные ${"%.1f".format(dark)}% · светлые ${"%.1f".format(light)}%",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Both fields are remembered without a key, so changing initial or note while the dialog is open
 * does not reset what the user typed.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    note: String? = null,
    limit: Int = 80,
    dismiss: () -> Unit,
    save: (String, String) -> Unit
) {
    var value by remember { mutableStateOf(initial) }
    var description by remember { mutableStateOf(note.orEmpty()) }
    // Save is disabled while the name is blank and passes the trimmed name with the untrimmed
    // description. When note is null, no description field is shown and the description stays
    // empty.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edits that exceed limit or contain a control character, such as a pasted
                // newline, are dropped whole, so the field keeps its previous text.
                OutlinedTextField(
                    value,
                    { if (it.length <= limit && it.none(Char::isISOControl)) value = it },
                    label = { Text("Название") },
                    singleLine = true,
                    supportingText = { Text("${value.length}/$limit") },
                    modifier = Modifier.fillMaxWidth()
                )
                if (note != null) {
                    // The description field appears only when note is given, and it silently
                    // rejects input longer than 1,200 characters.
                    OutlinedTextField(
                        description,
                        { if (it.length <= 1_200) description = it },
                        label = { Text("Описание: что изменилось, условия запуска") },
                        maxLines = 4,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            TextButton({ save(value.trim(), description) }, enabled = value.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(dismiss) { Text("Отмена") } }
    )
}
