package com.caltabex.hint.billing
