/*
 * Abstract value type for a message send: target user ids, a template id and four string-to-string
 * maps. create builds the concrete instance, which rejects null arguments. typeToken returns that
 * concrete class as a reflection Type, for code that needs the runtime class rather than this
 * abstract one.
 */
package com.linecorp.lgcorelite.model;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class LGSendMessageModel {
    public abstract List<String> userIds();
    public abstract String templateId();
    public abstract Map<String, String> msg();
    public abstract Map<String, String> subMsg();
    public abstract Map<String, String> altMsg();
    public abstract Map<String, String> linkMsg();

    public static LGSendMessageModel create(List<String> userIds, String templateId,
                                            Map<String, String> msg, Map<String, String> subMsg,
                                            Map<String, String> altMsg, Map<String, String> linkMsg){
        return new AutoValue_LGSendMessageModel(userIds, templateId, msg, subMsg, altMsg, linkMsg);
    }

    public static Type typeToken() { return AutoValue_LGSendMessageModel.class; }
}
