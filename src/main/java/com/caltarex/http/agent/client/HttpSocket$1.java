package com.caltarex.http.agent.client;
