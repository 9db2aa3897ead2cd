/*
 * A section header row; one flag chooses accepted or invite, so exactly one of the two checks is
 * true.
 */
package com.talnovik.panobike.data;

public class EventSection extends EventItem {

    private boolean isAcceptedSection;

    public EventSection(boolean isAcceptedSection) {

        this.isAcceptedSection = isAcceptedSection;
    }

    @Override
    public boolean isInviteSection() {
        return !isAcceptedSection;
    }

    @Override
    public boolean isAcceptedSection() {
        return isAcceptedSection;
    }
}
