/*
 * Gives mixins read access to CreateWorldScreen's uiState field, which CreateWorldScreenMixin
 * casts to reach the currently selected world type.
 */
package com.dorvobex.client.mixin;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 访问 CreateWorldScreen 的 GUI 状态（用于判断当前选中的世界类型）
 */
@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenAccessor {

    @Accessor("uiState")
    WorldCreationUiState dorvobex$getUiState();
}
