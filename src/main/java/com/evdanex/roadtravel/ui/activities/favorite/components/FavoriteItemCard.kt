/*
 * Draws one saved trip as a white rounded card: the creation date with a favorite icon, a from-to
 * route chip, four summary columns and, when the item has a nonzero pdfState, a gray footer
 * showing the PDF download status. FavoriteItemCard only reads fields of FavoriteListItem and
 * passes every tap to a lambda supplied by the caller, so it holds no state of its own.
 * PdfStatusSection picks its right-hand content from the integer state. formatDate turns the
 * stored timestamp into display text and accepts either seconds or milliseconds.
 */
package com.evdanex.roadtravel.ui.activities.favorite.components

import android.icu.text.SimpleDateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListItem
import java.util.Date
import java.util.Locale

/**
 * The three PDF callbacks default to no-ops, so callers that never set pdfState can leave them
 * out. onItemClick is attached to the whole card, while the inner buttons handle their own taps.
 */
@Composable
fun FavoriteItemCard(
    modifier: Modifier = Modifier,
    item: FavoriteListItem,
    onItemClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onOpenClick: () -> Unit = {},
    onDeleteClick: () -> Unit= {},
    onRetryClick: () -> Unit = {}
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onItemClick)
            .clip(RoundedCornerShape(10.dp)),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        // The outer Column has no padding, so the PDF footer below the padded content spans the
        // full card width and sits on its bottom edge.
        Column {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ===== 上：创建时间+收藏 =====
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the date all the width the icon button does not use, which
                    // pushes the favorite icon to the right edge. If formatDate fails, this shows
                    // an empty string.
                    Text(
                        text = formatDate(item.createdAt),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )

                    // This button is sized to 16dp to match the icon. It calls only
                    // onFavoriteClick, and favorite state is not read here, so the icon looks the
                    // same whatever the item's status.
                    IconButton(
                        onClick = onFavoriteClick,
                        modifier = Modifier
                            .width(16.dp)
                            .height(16.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.collect),
                            contentDescription = "收藏",
                            tint = Color(0xFF7E8B99)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // ===== 地点 =====
                Row(
                    modifier = Modifier
                        .background(Color(0xFFE7F4FF), RoundedCornerShape(14.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The chip's Row has no width modifier, so it is only as wide as both names
                    // plus the image, and the enclosing Column centers it. No maxLines is set, so
                    // long place names wrap.
                    Text(
                        text = item.from,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The route graphic has a fixed 88×24dp size no matter how long the names are.
                    Image(
                        painter = painterResource(R.drawable.start_end),
                        contentDescription = "起终点",
                        modifier = Modifier
                            .width(88.dp)
                            .height(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = item.to,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // ===== 信息区 =====
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // SpaceBetween spreads the four columns across the full width, with the first
                    // and last against the edges.
                    InfoColumn("${item.days}天", "时间")
                    // Nights are days minus one, floored at zero. For example, days = 3 shows
                    // "2夜", and days = 0 shows "0夜" instead of "-1夜".
                    InfoColumn("${(item.days - 1).coerceAtLeast(0)}夜", "住宿")
                    InfoColumn("${item.sceneNum}个", "景点")

                    // An empty transport string falls back to "自驾", so the column never shows a
                    // blank value.
                    val options = item.promptOptions
                    InfoColumn(
                        value = options.transport.ifEmpty { "自驾" },
                        label = "出行"
                    )
                }

            }
            // State 0 hides the footer entirely. Any other value shows it, and values other than
            // 1, 2 and 3 show only the PDF icon and label.
            if (item.pdfState != 0) {
                PdfStatusSection(
                    state = item.pdfState,
                    onOpenClick = onOpenClick,
                    onDeleteClick = onDeleteClick,
                    onRetryClick = onRetryClick
                )
            }


        }
    }
}

/**
 * Shows a value above a gray caption, both centered. The value's 10sp lineHeight is smaller than
 * its 14sp font, which tightens the gap above the 5dp spacer.
 */
@Composable
private fun InfoColumn(value: String, label: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 10.sp
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = label,
            color = Color(0xFF999999),
            fontSize = 12.sp,
            lineHeight = 12.sp
        )
    }
}

/**
 * The background rounds only the bottom corners, using the same 10dp radius as the card, so the
 * footer fits the card's lower edge. The footer is always 48dp high, whatever the state.
 */
@Composable
private fun PdfStatusSection(
    state: Int,
    onOpenClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onRetryClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(
                color = Color(0xFFF7F7F9),
                shape = RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)
            )
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.pdf),
                contentDescription = "PDF",
                modifier = Modifier.size(40.dp)
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = "下载",
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            // 把状态区推到右侧
            Spacer(modifier = Modifier.weight(1f))

            // The weighted Spacer before this block takes up the free space, so each branch's
            // content is aligned to the right end of the row.
            when (state) {
                1 -> {
                    // 进行中
                    Text(
                        text = "进行中....",
                        color = Color(0xFF1890FF),
                        fontSize = 14.sp
                    )
                }

                2 -> {
                    // 已完成：打开、删除按钮
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "已完成",
                            color = Color(0xFF52C41A),
                            fontSize = 14.sp
                        )

                        // Color.Unspecified leaves the drawable's own colors untinted. The same
                        // setting is used for the delete icon below.
                        IconButton(
                            onClick = onOpenClick,
                            modifier = Modifier.size(26.dp)
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.open),
                                contentDescription = "打开",
                                tint = Color.Unspecified
                            )
                        }

                        IconButton(
                            onClick = onDeleteClick,
                            modifier = Modifier.size(26.dp)
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.delete),
                                contentDescription = "删除",
                                tint = Color.Unspecified
                            )
                        }
                    }
                }

                3 -> {
                    // 失败：重试按钮
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "下载失败",
                            color = Color(0xFFFF4D4F),
                            fontSize = 14.sp
                        )

                        // The 24dp height and reduced content padding make this button smaller
                        // than a default Material button, so it fits within the 48dp footer.
                        Button(
                            onClick = onRetryClick,
                            modifier = Modifier.height(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1890FF)
                            ),
                            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = "重试",
                                color = Color.White,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                else -> {
                    // 其他状态不显示
                }
            }
        }
    }
}

/**
 * Values below 1_000_000_000_000 are treated as seconds and multiplied by 1000. For example,
 * 1_700_000_000 becomes 1_700_000_000_000 ms, while 1_700_000_000_000 is used as is. Any exception
 * from formatting returns an empty string, and a new android.icu SimpleDateFormat is created on
 * each call.
 */
private fun formatDate(ts: Long): String {
    return try {
        val millis = if (ts < 1_000_000_000_000L) ts * 1000 else ts
        SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Date(millis))
    } catch (e: Exception) {
        ""
    }
}
