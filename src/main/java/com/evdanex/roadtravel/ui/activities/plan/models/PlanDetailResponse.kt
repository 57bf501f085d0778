package com.evdanex.roadtravel.ui.activities.plan.models
