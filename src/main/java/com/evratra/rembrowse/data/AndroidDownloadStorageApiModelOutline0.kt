package com.evratra.rembrowse.data
