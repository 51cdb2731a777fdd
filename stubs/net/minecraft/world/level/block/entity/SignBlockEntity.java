// Stand-in for Minecraft's SignBlockEntity: the text on the front and back of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos) { super(pos); }

    public SignText getText(boolean isFront) { return isFront ? front : back; }

    public boolean setText(SignText text, boolean isFront) {
        if (isFront) front = text; else back = text;
        return true;
    }
}
