package dev.melretec.lawsoncycles

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.melretec.lawsoncycles.ui.theme.LightText
import dev.melretec.lawsoncycles.ui.theme.MutedText
import dev.melretec.lawsoncycles.ui.theme.Orange
import dev.melretec.lawsoncycles.ui.theme.Panel
import dev.melretec.lawsoncycles.ui.theme.PanelRaised
import dev.melretec.lawsoncycles.ui.theme.Warning
import java.text.NumberFormat
import java.util.Locale

@Composable
fun SectionHeader(title: String, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = LightText, fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 1.05.sp)
        if (subtitle.isNotBlank()) Text(subtitle, color = MutedText, fontSize = 10.sp, lineHeight = 15.sp)
    }
}

@Composable
fun NoticeStrip(text: String, dismiss: () -> Unit) {
    // The first padding sits outside the clip and acts as a margin around the rounded background.
    // The second padding sits inside it and spaces the content from the rounded edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PanelRaised)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Case-insensitive substring checks, so "Failed", "FAILURE" and "expired" all match.
        // "unavailable" picks the warning icon but keeps the orange tint, because the tint test
        // below leaves it out.
        val isError = text.contains("fail", true) || text.contains("expired", true) || text.contains("unavailable", true)
        Icon(
            imageVector = if (isError) Icons.Default.Warning else Icons.Default.Info,
            contentDescription = null,
            // Only failures and expiries get the warning tint
            tint = if (text.contains("fail", true) || text.contains("expired", true)) Warning else Orange,
            modifier = Modifier.size(16.dp)
        )
        // Weight takes all remaining width, so long notices wrap here while the dismiss button
        // stays pinned at the end of the row.
        Text(text, color = LightText, fontSize = 10.sp, modifier = Modifier.weight(1f), lineHeight = 15.sp)

        // Sized down to 24dp so the close control does not make the strip taller than its text.
        IconButton(onClick = dismiss, modifier = Modifier.size(24.dp)) {
            Text(
                text = "×",
                color = Orange,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

@Composable
fun SmallPill(text: String) {
    // The corner radius is far larger than the pill's height, so the ends are fully rounded.
    Surface(shape = RoundedCornerShape(100.dp), color = PanelRaised) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = LightText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun NumberTile(text: String) {
    // Fixed square size keeps every number tile the same footprint whatever the text length.
    Surface(modifier = Modifier.size(35.dp), shape = RoundedCornerShape(10.dp), color = PanelRaised) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text,
                color = Orange,
                fontWeight = FontWeight.Black,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
fun StatCard(number: String, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                number,
                color = Orange,
                fontWeight = FontWeight.Black,
                fontSize = 21.sp
            )
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 10.sp
            )
            Text(
                subtitle,
                color = MutedText,
                fontSize = 9.sp
            )
        }
    }
}

@Composable
fun MiniStat(title: String, value: String, modifier: Modifier = Modifier) {
    // Clipping comes before background so the raised colour follows the rounded corners. The
    // padding comes last so it lands inside the coloured area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(PanelRaised)
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            title,
            color = MutedText,
            fontSize = 8.sp
        )
        Text(
            value,
            color = LightText,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp
        )
    }
}

@Composable
fun QuickCard(title: String, subtitle: String, icon: ImageVector, modifier: Modifier = Modifier, action: () -> Unit) {
    // The whole card, including its padding, is the click target.
    Card(
        modifier = modifier.clickable(onClick = action),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Color(0xFF2C3A40))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = RoundedCornerShape(9.dp),
                color = PanelRaised
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = Orange,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Text(
                subtitle,
                color = MutedText,
                fontSize = 9.sp,
                lineHeight = 13.sp
            )
        }
    }
}

@Composable
private fun Bullet(text: String, color: Color = LightText) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The top padding lines the dot up with the first text line. The row is top-aligned so the
        // dot stays there when the text wraps.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(Orange)
        )
        Text(
            text,
            color = color,
            fontSize = 11.sp,
            lineHeight = 17.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun Subhead(text: String) {
    Text(
        text,
        color = Orange,
        fontWeight = FontWeight.Black,
        fontSize = 9.sp,
        letterSpacing = 1.2.sp
    )
}

@Composable
fun EmptyCard(title: String, text: String) {
    Card(
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Construction,
                contentDescription = null,
                tint = Orange,
                modifier = Modifier.size(26.dp)
            )
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
            Text(
                text,
                color = MutedText,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
fun MoneyField(label: String, value: String, change: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        // Keeps only digits and dots, at most 12 characters
        onValueChange = { change(it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)) },
        label = { Text(label, fontSize = 10.sp) },
        modifier = modifier,
        singleLine = true,
        shape = RoundedCornerShape(10.dp)
    )
}

/**
 * Formats as US dollars rounded to whole units with the default half-even rounding, for example
 * 1234.56 gives "$1,235" and 2.5 gives "$2". A new formatter is built on every call.
 */
fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale.US).apply {
    maximumFractionDigits = 0
}.format(value)
