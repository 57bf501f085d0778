/*
 * Composable helpers for in-app navigation and simple screens. InternalNavigation turns a map of
 * route names to composable content into a NavHost graph, driven by a caller-supplied or
 * remembered controller. The other two functions draw plain columns of text and buttons. They
 * leave navigation to the caller through their click callbacks.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * 内部导航页面
 * @param controller 内部导航控制器
 */
@Composable
fun InternalNavigation(
    modifier: Modifier = Modifier,
    controller: NavHostController = rememberNavController(),
    startDestination: String = "main_home",
    content: Map<String, @Composable () -> Unit>
) {

    // startDestination must match one of the map's keys, or building the graph fails.
    NavHost(
        navController = controller,
        startDestination = startDestination,
        modifier = modifier
    ) {
        // Each map entry becomes exactly one destination, so routes cannot repeat. An empty map
        // registers no destinations.
        content.forEach { (route, pageContent) ->
            composable(route) {
                pageContent()
            }
        }
    }
}

/**
 * 内部WebView页面
 */
@Composable
fun InternalWebViewScreen(
    url: String,
    title: String?,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {

    Column(modifier = modifier) {
        Text(
            text = "内部WebView页面 - $url",
            modifier = Modifier.padding(16.dp)
        )
        // Only a null title hides this line; an empty string still shows the label.
        if (title != null) {
            Text(
                text = "标题: $title",
                modifier = Modifier.padding(16.dp)
            )
        }
        // The click only invokes onNavigateBack; this screen does not pop the back stack itself.
        Button(
            onClick = onNavigateBack,
            modifier = Modifier.padding(16.dp),
            content = ComposableSingletonsAppNavigation.`lambda-1`
        )
    }
}

/**
 * 简单页面
 */
@Composable
fun SimplePage(
    title: String,
    content: @Composable () -> Unit = {},
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {

    // The padding is chained after the caller's modifier, so it applies inside whatever the caller
    // set.
    Column(modifier = modifier.padding(16.dp)) {
        Text(text = title, modifier = Modifier.padding(bottom = 16.dp))
        content()
        // A null onClick omits the button entirely rather than showing a disabled one.
        if (onClick != null) {
            Button(
                onClick = onClick,
                modifier = Modifier.padding(top = 16.dp),
                content = ComposableSingletonsAppNavigation.`lambda-3`
            )
        }
    }
}
