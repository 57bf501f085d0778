package com.evdanex.roadtravel.ui.fragments.home.models
