/*
 * Lays out hot cities as wrapping rows of buttons, with at most four per row and 8dp gaps in both
 * directions. Selection is not handled here: the caller's onCitySelected is handed unchanged to
 * every button.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import com.evdanex.roadtravel.ui.theme.RoadTravelTheme

@Composable
fun HotCitiesGrid(
    cities: List<CityItemData>,
    onCitySelected: (CityItemData) -> Unit
) {
    // maxItemsInEachRow forces a break after four items even when more would fit. For example, 10
    // cities give rows of 4, 4 and 2, and a row also breaks earlier if the width runs out.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 4
    ) {
        // An empty list draws an empty FlowRow. Each button grows to fit its name but is never
        // narrower than 60dp, so short names still give a usable tap target.
        cities.forEach { city ->
            HotCityButton(
                city = city,
                onClick = onCitySelected,
                modifier = Modifier
                    .wrapContentWidth()
                    .defaultMinSize(minWidth = 60.dp)
            )
        }
    }
}

@Preview(
    showBackground = true,
    name = "热门城市网格"
)
@Composable
fun HotCitiesGridPreview() {
    RoadTravelTheme {

    }
}
