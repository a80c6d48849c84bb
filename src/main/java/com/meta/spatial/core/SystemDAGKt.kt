package com.meta.spatial.core
