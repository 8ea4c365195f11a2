package br.com.alvonia.ppcomp;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implemented by the application to show what the pinpad displays.
 */
public interface IPPCompDSPCallbacks {

    void Clear();

    void Text(long style, String line1, String line2);

    int MenuStart(String title, AtomicLong flags);

    /**
     * @return the index, from 0, of the chosen item
     */
    int MenuShow(long style, List<String> items, int count);
}
