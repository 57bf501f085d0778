package com.evdanex.roadtravel.ui.activities.favorite.models
