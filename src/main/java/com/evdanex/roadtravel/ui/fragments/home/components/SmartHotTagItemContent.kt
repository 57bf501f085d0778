package com.evdanex.roadtravel.ui.fragments.home.components
