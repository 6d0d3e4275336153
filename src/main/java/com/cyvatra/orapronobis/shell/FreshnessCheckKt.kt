package com.cyvatra.orapronobis.shell
