/*
 * Builds a KMIP template from a loose array of attributes and stores it. create(Attribute[])
 * passes the array to the nested SortAttributes, which places each attribute into a fresh
 * KMIPTemplate according to its attribute name. It then hands that template to
 * create(KMIPTemplate), which inserts one row of single-valued attributes into
 * KMT_KMIP_OBJECT_TEMPLATE and afterwards stores the multivalued attributes through
 * KmipEntityUtils. getInstance builds one shared factory on its first call and returns it after
 * that.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class KmipTemplateFactory {
    /**
     * Shared instance; it stays null until getInstance first runs.
     */
    private static KmipTemplateFactory factory = null;
    private static final String className = KmipTemplateFactory.class.getName();
    private final KMSDebug debug;
    
    public static KmipTemplateFactory getInstance(){
        if (factory == null){
            factory = new KmipTemplateFactory();    
        }
        return factory;
    }

    KmipTemplateFactory() {
        super();
        debug = KMSDebug.getDebug();
    }

    /**
     * A null array fails in process when it reads attributes.length. The sorter's invalid
     * attribute is never read here, so an attribute whose name matches no branch is simply left
     * out of the stored template.
     */
    KMIPTemplate create( Attribute[] attributes ) throws TklmDataStoreException {
        debug.entry("klmstoreapi", className, "create(Attribute[]", attributes);
    
        KmipTemplateFactory.SortAttributes sorter = new KmipTemplateFactory.SortAttributes();
        sorter.process(attributes);
        return create( sorter.getTemplate() );
    }
    
    KMIPTemplate create( KMIPTemplate template ) throws TklmDataStoreException {
        if(template == null){
            return null;
        }
            
        debug.entry("klmstoreapi", className, "create(KMIPTemplate)", new Object[]{template});
        
        NamedParameters np = new NamedParameters();
        // A UUID already set on the template is kept. Otherwise a new one is generated, with
        // "K_TEMPLATE" passed to UUIDFactory.
        String uuid = template.getUUID();
        if(uuid == null){
            uuid = UUIDFactory.getInstance().createUUID("K_TEMPLATE");
        }
        np.addParam("UUID", uuid);
        // The row is written with VERSION 0, while the returned template is given version 1
        // further down.
        int version = 0;
        np.addParam("VERSION", version);
        KmipEntityUtils.appendSinglevaluedAttributes(np, template);
        Insert insert = new Insert();
        // The parent row is inserted first. The UUID is set on the template after the insert and
        // before createMultivaluedAttributes, so the multivalued step sees the UUID that was just
        // stored, including a generated one.
        insert.execute("KMT_KMIP_OBJECT_TEMPLATE", "", np);
        template.setUUID(uuid);
        KmipEntityUtils.createMultivaluedAttributes(template);  
        template.setVersion(1);
        // template cannot be null here because of the early return, so the toString branch is the
        // one taken.
        debug.exit("klmstoreapi", className, "create(KMIPTemplate)", (template == null? null : template.toString()) );
        return template;    
    }
    

    /**
     * Each process call replaces template with a new object, but invalidAttr is never reset, so on
     * a reused sorter it can still hold an attribute from an earlier call.
     */
    static class SortAttributes {
        private KMIPTemplate template;
        private Attribute invalidAttr;
        
        public SortAttributes() {
        }
        void process(Attribute[] attributes ){
            template = new KMIPTemplate();
            int i = 0;
            for (i = 0; i < attributes.length; i++) {
                String attrName = attributes[i].getAttributeName();
                // Each cast assumes that the runtime class matches the attribute name. A mismatch
                // throws ClassCastException. A cast through Object compiles however the target
                // type relates to Attribute.
                if ( attrName.equals(Attribute.Types.NAME.getName()) ) {
                    template.addName((Name)attributes[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
                    template.setAlgorithm((Algorithm)(Object)attributes[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
                    template.setLength((Length)(Object)attributes[i]);
                } else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
                    template.addObjectGroup((ObjectGroup) attributes[i]);
                } else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
                    template.addApplicationSpecificInformation((ApplicationSpecificInformation) attributes[i]);
                } else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
                    template.setContactInformation((ContactInformation) (Object) attributes[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
                    template.addParameters((Parameters) attributes[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
                    template.setUsageMask((UsageMask) (Object) attributes[i]);
                } else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
                    template.setUsageLimits((UsageLimits) attributes[i]);
                } else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
                    template.setActivation((Activation) (Object) attributes[i]);
                } else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
                    template.setProcessStart((ProcessStart) (Object) attributes[i]);
                } else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
                    template.setProtectStop((ProtectStop) (Object) attributes[i]);
                } else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
                    template.setDeactivation((Deactivation) (Object) attributes[i]);
                } else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
                    template.addCustom((Custom) attributes[i]);
                } else {
                    // Each unrecognized attribute overwrites the previous one. For example, two
                    // unknown names leave only the second.
                    invalidAttr = attributes[i];
                }
            }                       
        }
        KMIPTemplate getTemplate(){
            return template;
        }
        /**
         * Returns null when every attribute in the last processed array was recognized and no
         * earlier call left one behind.
         */
        Attribute getInvalidAttribute(){
            return invalidAttr;
        }
    }
}
