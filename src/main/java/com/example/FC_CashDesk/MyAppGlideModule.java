/*
 * Marks the app's Glide module, which the annotation processor uses to generate the app-level API.
 */
package com.example.FC_CashDesk;

import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
