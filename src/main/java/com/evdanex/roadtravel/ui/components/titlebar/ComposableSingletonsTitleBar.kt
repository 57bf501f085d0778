/*
 * Builds a catalogue of fifteen TitleBar setups, stacked top to bottom in one Column with a
 * HorizontalDivider between each pair. Each setup turns on a different mix of TitleBar options:
 * title alignment, back and right-side icons, icons beside the title, icon backgrounds, long
 * titles, drawable-resource icons and custom icon sizes. Every click handler is an empty lambda,
 * so tapping runs no code of its own here. The lambda is stored in an internal val, so it can be
 * handed to anything in the module that expects a @Composable () -> Unit.
 */
package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evdanex.roadtravel.R

/**
 * The Column arguments repeat Compose's own defaults: an empty Modifier, Alignment.Start and
 * Arrangement.Top. No scroll modifier is applied, so each added bar makes the column taller
 * without making it scrollable.
 */
internal val titleBarDemo: @Composable ()->Unit = {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 示例 1: 居中，多个文本菜单项，单独点击
        TitleBar(
            title = "居中标题",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,

            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = {}
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {}
                )
            ),
            titleLeftIcon = Icons.Default.Star,
            titleRightIcon = Icons.Default.Home,
            onTitleLeftIconClick = {  },
            onTitleClick = {  },
            onTitleRightIconClick = {  }
        )

        // The next bar keeps the centred title icons but passes a single RightIconButton and no
        // onTitleRightIconClick. Whether the Home icon reacts on its own therefore depends on the
        // default TitleBar gives that parameter.
        HorizontalDivider()

        // 示例 2: 居中，单个图标菜单项，多区域点击
        TitleBar(
            title = "中间点击示例",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {}
                )
            ),
            titleLeftIcon = Icons.Default.Star,
            titleRightIcon = Icons.Default.Home,
            onTitleLeftIconClick = {},
            onTitleClick = {} // 所有中间区域点击
        )

        // The next bar leaves out rightIconButtons entirely, so that list falls back to TitleBar's
        // default. The back arrow and both title icons are still supplied.
        HorizontalDivider()

        // 示例 3: 居中，无右侧菜单，单独点击
        TitleBar(
            title = "只有中间点击",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            titleLeftIcon = Icons.Default.Star,
            titleRightIcon = Icons.Default.Home,
            onTitleLeftIconClick = {},
            onTitleClick = {}
        )

        // The next bar switches to TitleAlignment.LEFT with the same two right buttons as the
        // first bar. Only the left title icon is set, which makes it easy to compare left and
        // centre layouts side by side.
        HorizontalDivider()

        // 示例 4: 左对齐，文本菜单项，单独点击
        TitleBar(
            title = "左对齐标题",
            alignment = TitleAlignment.LEFT,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = {}
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {}
                )
            ),
            titleLeftIcon = Icons.Default.Star,
            onTitleLeftIconClick = {},
            onTitleClick = {}
        )

        // The next bar passes only title and alignment. Every other parameter takes its default,
        // so it shows what TitleBar draws with no optional inputs.
        HorizontalDivider()

        // 示例 5: 仅标题展示
        TitleBar(
            title = "只有标题",
            alignment = TitleAlignment.CENTER
        )

        // The next bar has no back icon but does have a titleLeftIcon. It gives onTitleClick but
        // not onTitleLeftIconClick, so how the star handles taps depends on TitleBar's default for
        // that handler.
        HorizontalDivider()

        // 示例 6: 仅带左侧操作
        TitleBar(
            title = "带左侧图标",
            alignment = TitleAlignment.CENTER,
            titleLeftIcon = Icons.Default.Star,
            onTitleClick = {}
        )

        // The next bar wraps each icon in an IconBackground. Color.X.copy(alpha = 0.2f) keeps the
        // hue and sets opacity to 20%, and each background sets its own padding (8, 6, 6 and 4
        // dp). titleRightBackground is given even though no titleRightIcon is set, so whether it
        // shows depends on how TitleBar handles a background without an icon.
        HorizontalDivider()

        // 示例 7: 带背景的图标示例
        TitleBar(
            title = "图标背景示例",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    background = IconBackground(
                        backgroundColor = Color.Red.copy(alpha = 0.2f),
                        padding = 8.dp
                    ),
                    onClick = {}
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    background = IconBackground(
                        backgroundColor = Color.Blue.copy(alpha = 0.2f),
                        padding = 6.dp
                    ),
                    onClick = {}
                )
            ),
            titleLeftIcon = Icons.Default.Home,
            onTitleLeftIconClick = {},
            onTitleClick = {},
            titleLeftBackground = IconBackground(
                backgroundColor = Color.Black.copy(alpha = 0.3f),
                padding = 6.dp
            ),
            titleRightBackground = IconBackground(
                backgroundColor = Color.Green.copy(alpha = 0.2f),
                padding = 4.dp
            )
        )

        // The next bar uses a title far longer than the space between the back arrow and the menu
        // icon, with centre alignment. It sets no title icons, yet still passes
        // onTitleLeftIconClick.
        HorizontalDivider()

        // 示例 8: 超长文本示例 - 居中模式
        TitleBar(
            title = "这是一个非常非常长的网页标题，用来测试文本溢出处理效果",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {}
                )
            ),
            onTitleLeftIconClick = {}
        )

        // The next bar repeats the overflow case with left alignment and a star beside the title.
        // This lets the two long-title bars be compared for how each alignment trims the text.
        HorizontalDivider()

        // 示例 9: 超长文本示例 - 左对齐模式
        TitleBar(
            title = "这是一个非常非常长的网页标题，用来测试左对齐模式下的文本溢出处理效果",
            alignment = TitleAlignment.LEFT,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {}
                )
            ),
            titleLeftIcon = Icons.Default.Star,
            onTitleLeftIconClick = {  },
            onTitleClick = {  }
        )

        // The next bar uses only the drawable-resource parameters: leftIconRes, drawableRes and
        // titleLeftIconRes, in place of the ImageVector ones. The trailing comma after the single
        // RightIconButton is legal Kotlin and changes nothing.
        HorizontalDivider()

        // 示例 10: 资源图标示例
        TitleBar(
            title = "支付方式",
            alignment = TitleAlignment.CENTER,
            leftIconRes = R.drawable.ic_payment_alipay, // 左侧显示支付宝图标
            rightIconButtons = listOf(
                RightIconButton(
                    drawableRes = R.drawable.ic_payment_wechat,
                    contentDescription = "微信支付",
                    onClick = {}
                ),
            ),
            titleLeftIconRes = R.drawable.ic_payment_unionpay, // 显示银联图标
            onTitleLeftIconClick = {  },
            onTitleClick = {  }
        )

        // The next bar puts both kinds of icon source into one rightIconButtons list. Each
        // RightIconButton is given exactly one source, either drawableRes or imageVector, and the
        // three are listed as WeChat resource, Star and MoreVert.
        HorizontalDivider()

        // 示例 11: 混合图标类型示例 - IconImageVector + ResourceId
        TitleBar(
            title = "混合图标类型",
            alignment = TitleAlignment.LEFT,
            // 使用 ImageVector 作为导航图标
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,

            // actions 混用资源 ID 与 ImageVector
            rightIconButtons = listOf(
                RightIconButton(
                    drawableRes = R.drawable.ic_payment_wechat,
                    contentDescription = "微信支付",
                    onClick = { }
                ),
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = { }
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = { }
                ),
            ),

            // startIconRes 使用资源 ID
            titleLeftIconRes = R.drawable.ic_payment_alipay,
            onTitleLeftIconClick = {  },
            onTitleClick = {  }
        )

        // The next bar uses the one-argument IconSize form for the two title icons: 16 dp on the
        // left and 28 dp on the right. It has no back icon or right buttons, so only the title
        // area is being sized.
        HorizontalDivider()

        // 示例 12: 自定义各组件尺寸 - 居中模式
        TitleBar(
            title = "自定义图标尺寸",
            alignment = TitleAlignment.CENTER,
            // 左侧图标: 16dp
            titleLeftIcon = Icons.Default.Star,
            titleLeftIconSize = IconSize(16.dp),

            // 中间点击图标: 28dp
            titleRightIcon = Icons.Default.Home,
            titleRightIconSize = IconSize(28.dp),
            onTitleRightIconClick = {  },

            onTitleClick = {  }
        )

        // The next bar sizes every slot: a 28 dp back arrow, 20 dp for each right button and 32 dp
        // for the title's resource icon. titleIconSpacing is narrowed to 1 dp. The size argument
        // comes after onClick, which named arguments allow.
        HorizontalDivider()

        // 示例 13: 带背景的自定义尺寸图标示例
        TitleBar(
            title = "大尺寸标题图标",
            alignment = TitleAlignment.LEFT,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            leftIconSize = IconSize(28.dp), // 返回箭头: 28dp

            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = {},
                    size = IconSize(20.dp) // 收藏图标: 20dp
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {},
                    size = IconSize(20.dp) // 更多图标: 20dp
                )
            ),

            titleLeftIconRes = R.drawable.ic_payment_unionpay,
            titleLeftIconSize = IconSize(32.dp), // 支付图标: 32dp
            onTitleLeftIconClick = {  },

            onTitleClick = {},

            // 图标间距: 1dp
            titleIconSpacing = 1.dp
        )

        // The next bar uses the two-argument IconSize form on a resource back icon and sizes its
        // single right button to 18 dp. titleIconSpacing is set to zero, although no title icons
        // are supplied. onTitleLeftIconClick is passed without any titleLeftIcon.
        HorizontalDivider()

        // 示例 14: 自定义左侧图标宽高
        TitleBar(
            title = "自定义左侧图标尺寸",
            alignment = TitleAlignment.CENTER,
            leftIconRes = R.drawable.ic_payment_alipay,
            leftIconSize = IconSize(20.dp, 32.dp), // 宽 20dp，高 32dp

            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = {},
                    size = IconSize(18.dp) // 收藏图标: 18dp
                )
            ),
            onTitleLeftIconClick = {  },

            titleIconSpacing = 0.dp // 无间距
        )

        // The last bar gives three right buttons three different sizes, Star 18 dp, Home 24 dp and
        // MoreVert 20 dp. This shows that IconSize is set per button rather than once for the
        // whole row.
        HorizontalDivider()

        // 示例 15: 多个自定义尺寸图标
        TitleBar(
            title = "多尺寸右侧图标",
            alignment = TitleAlignment.CENTER,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,

            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.Star,
                    contentDescription = "收藏",
                    onClick = {},
                    size = IconSize(18.dp)
                ),
                RightIconButton(
                    imageVector = Icons.Default.Home,
                    contentDescription = "首页",
                    onClick = {},
                    size = IconSize(24.dp)
                ),
                RightIconButton(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "更多",
                    onClick = {},
                    size = IconSize(20.dp)
                )
            ),
            onTitleLeftIconClick = {  },

            titleIconSpacing = 0.dp
        )
    }
}
