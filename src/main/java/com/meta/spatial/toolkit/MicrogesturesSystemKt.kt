package com.meta.spatial.toolkit
