/*
 * Binds a fixed, unqualified String in Hilt's singleton component; any unqualified String injected
 * from that component receives this value.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object TestModule {

    @Provides
    @Singleton
    fun provideTestString(): String {
        return "Hilt Test Success!"
    }
}
