package com.elletia.camera

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
