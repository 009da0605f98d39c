/*
 * Connects the print-settings view to its model. Radio-button listeners keep dependent controls in
 * step. Save copies every control into the model, marks it modified and closes the view. Cancel
 * marks it unmodified and closes the view. Listeners are attached in the constructor, and init
 * only forwards to the view. The model's selections change only on Save, so after Cancel they keep
 * their starting values.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PDFPrintController {
    /**
     * Resource key for the error shown when Save is pressed with no printer selected.
     */
    private static final String ERROR_PRINTER_NAME = "ERROR_PRINTER_NAME";
    private PDFPrintModel _model;
    private PDFPrintView _view;
    private BaseObjectMetaData _metaData;

    public PDFPrintController(PDFPrintModel model, PDFPrintView view, BaseObjectMetaData meta) {
        _model = model;
        _view = view;
        _metaData = meta;
        addListener();
    }

    private void addListener() {
        // Choosing a media size type swaps the size combo's contents and then reselects the
        // model's current size. The button's action command must name a MediaSizeType constant, or
        // valueOf throws IllegalArgumentException.
        Arrays.stream(_view.getMediaSizeRadioButtons())
                .forEach(button -> button.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JRadioButton btn = (JRadioButton) e.getSource();
                // ChangeListeners fire on any button state change, such as rollover or press, so
                // only a selected button acts.
                if (btn.isSelected()) {
                    _model.setSelectedMediaSizeType(PDFPrintModel.MediaSizeType.valueOf(btn.getActionCommand()));
                    _view.reloadMediaSizeComboBox();
                    _view.getMediaSizeComboBox().setSelectedItem(_model.getSelectedMediaSize());
                }
            }
        }));
        Arrays.stream(_view.getRangeRadioButtons()).forEach(button -> button.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JRadioButton btn = (JRadioButton) e.getSource();
                if (btn.isSelected()) {
                    // Any range command other than "all" enables the page label and spinner. For
                    // example, picking "all" disables both.
                    boolean enabled = !btn.getActionCommand().equals("all");
                    _view.getPageLabel().setEnabled(enabled);
                    _view.getPageSpinner().setEnabled(enabled);
                }
            }
        }));
        _view.getSaveButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Index -1 means no printer is selected. Save then shows an error and returns,
                // leaving the dialog open and the model unchanged.
                if (_view.getPrinterNameComboBox().getSelectedIndex() == -1) {
                    MessageDialog.showError(_metaData.getResource(ERROR_PRINTER_NAME));
                    return;
                }
                // Values are copied before the flag is set and the view disposed, so the
                // selections are complete when the adapter reads them.
                retrieveValuesFromView();
                _model.setModified(true);
                _view.dispose();
            }
        });
        _view.getCancelButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _model.setModified(false);
                _view.dispose();
            }
        });
    }

    /**
     * Forwards to the view. Listeners were already attached by the constructor before this runs.
     */
    public void init() {
        _view.init();
    }

    /**
     * Each group is read by position: the first selected button's action command wins, and the
     * last button is the fallback. For orientation, if buttons 0 and 1 are unselected, button 2's
     * command is stored whether or not it is selected.
     */
    private void retrieveValuesFromView() {
        _model.setSelectedPrinterName((String) _view.getPrinterNameComboBox().getSelectedItem());
        _model.setSelectedMediaSize((String) _view.getMediaSizeComboBox().getSelectedItem());
        // Spinner values are stored as strings. For example, a spinner value of 3 becomes "3".
        _model.setSelectedCopies(String.valueOf(_view.getCopiesSpinner().getValue()));
        JRadioButton[] rangeButtons = _view.getRangeRadioButtons();
        _model.setSelectedRange((rangeButtons[0].isSelected()) ? rangeButtons[0].getActionCommand()
                                                               : rangeButtons[1].getActionCommand());
        _model.setSelectedPage(String.valueOf(_view.getPageSpinner().getValue()));
        JRadioButton[] scalingButtons = _view.getScalingRadioButtons();
        _model.setSelectedScaling((scalingButtons[0].isSelected()) ? scalingButtons[0].getActionCommand()
                                                                   : scalingButtons[1].getActionCommand());
        JRadioButton[] orientationButtons = _view.getOrientationRadioButtons();
        _model.setSelectedOrientation((orientationButtons[0].isSelected()) ? orientationButtons[0].getActionCommand()
                                                                           : (orientationButtons[1].isSelected()) ? orientationButtons[1].getActionCommand()
                                                                                                                  : orientationButtons[2].getActionCommand());
        JRadioButton[] colorButtons = _view.getColorRadioButtons();
        _model.setSelectedColor((colorButtons[0].isSelected()) ? colorButtons[0].getActionCommand()
                                                               : colorButtons[1].getActionCommand());
    }

}
