package com.evdanex.roadtravel.ui.activities.login.models
