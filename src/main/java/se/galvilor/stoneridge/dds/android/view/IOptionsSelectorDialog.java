/*
 * A dialog that lists named int options, keeps track of the selected one and tells a listener
 * which option was picked.
 */
package se.galvilor.stoneridge.dds.android.view;

import java.util.List;

public interface IOptionsSelectorDialog {

    /**
     * An immutable pair of display name and int value. toString returns the name, so rendering an
     * option as text shows its title.
     */
    public class Option {
        private final String name;
        private final int value;

        public Option(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getTitle() {
            return name;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    public interface OnOptionSelectedListener {
        void onOptionSelected(IOptionsSelectorDialog source, Option option);
    }

    void setOptions(List<Option> options);
    List<Option> getOptions();

    void setSelectedOption(Option option);
    Option getSelectedOption();

    void setOnOptionSelectedListener(OnOptionSelectedListener onOptionSelectedListener);

    void show();

}
