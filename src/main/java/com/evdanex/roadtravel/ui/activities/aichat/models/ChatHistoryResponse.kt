package com.evdanex.roadtravel.ui.activities.aichat.models
