/*
 * Switches a crosstab axis between a field-based and a formula-based definition, chosen by whether
 * cax_function starts with 'F'. Each init step and preValidate reapply the required and updatable
 * flags of the two fields, and preValidate also blanks whichever field the chosen mode does not
 * use.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.ObjectField;

import java.util.List;

/**
 * Crosstab axis
 */
public class CrosstabAxis extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
    private boolean isFormula() {
        String t = this.getField("cax_function").getValue();
        // An empty function value counts as not a formula.
        return t.length() > 0 && t.charAt(0) == 'F';
    }

    private void initForFormula() {
        boolean frm = this.isFormula();

        ObjectField f;
        f = this.getField("cax_objfield_id");
        f.setRequired(! frm);
        // Updatable 0 locks the field in formula mode, otherwise its default updatable setting
        // comes back; cax_formula below gets the mirror settings and may be absent from the model.
        f.setUpdatable(frm ? 0 : f.getUpdatableDefault());

        f = this.getField("cax_formula", false);
        if (f != null) {
            f.setRequired(frm);
            f.setUpdatable(! frm ? 0 : f.getUpdatableDefault());
        }

    }

    @Override
    public void initCreate() {
        super.initCreate();
        this.initForFormula();
    }

    @Override
    public void initUpdate() {
        super.initUpdate();
        this.initForFormula();
    }

    @Override
    public void initCopy() {
        super.initCopy();
        this.initForFormula();
    }

    @Override
    public List<String> preValidate() {
        this.initForFormula();
        // Recomputing the flags first means a function changed during editing is honoured before
        // validation runs.
        if (! this.isFormula()) {
            ObjectField f = this.getField("cax_formula", false);
            if (f != null)
                f.setValue("");
        } else
            this.getField("cax_objfield_id").setValue("");
        return super.preValidate();
    }
}
