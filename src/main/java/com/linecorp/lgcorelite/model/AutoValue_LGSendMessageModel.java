/*
 * Concrete value holder returned by LGSendMessageModel.create. The constructor rejects any null
 * field with a NullPointerException that names the field, then stores the given list and map
 * references without copying them, and the accessors return those same references. equals,
 * hashCode and toString all use all six fields, so two models with equal lists and maps compare
 * equal and hash alike. The class is package-private, so outside code reaches it only through the
 * abstract type.
 */
package com.linecorp.lgcorelite.model;

import java.util.List;
import java.util.Map;

final class AutoValue_LGSendMessageModel extends LGSendMessageModel {

  private final List<String> userIds;
  private final String templateId;
  private final Map<String, String> msg;
  private final Map<String, String> subMsg;
  private final Map<String, String> altMsg;
  private final Map<String, String> linkMsg;

  AutoValue_LGSendMessageModel(
      List<String> userIds,
      String templateId,
      Map<String, String> msg,
      Map<String, String> subMsg,
      Map<String, String> altMsg,
      Map<String, String> linkMsg) {
    // The checks run in field order, so when several arguments are null the message names the
    // first one; for example, userIds is reported before templateId.
    if (userIds == null) {
      throw new NullPointerException("Null userIds");
    }
    this.userIds = userIds;
    if (templateId == null) {
      throw new NullPointerException("Null templateId");
    }
    this.templateId = templateId;
    if (msg == null) {
      throw new NullPointerException("Null msg");
    }
    this.msg = msg;
    if (subMsg == null) {
      throw new NullPointerException("Null subMsg");
    }
    this.subMsg = subMsg;
    if (altMsg == null) {
      throw new NullPointerException("Null altMsg");
    }
    this.altMsg = altMsg;
    if (linkMsg == null) {
      throw new NullPointerException("Null linkMsg");
    }
    this.linkMsg = linkMsg;
  }

  @Override
  public List<String> userIds() {
    return userIds;
  }

  @Override
  public String templateId() {
    return templateId;
  }

  @Override
  public Map<String, String> msg() {
    return msg;
  }

  @Override
  public Map<String, String> subMsg() {
    return subMsg;
  }

  @Override
  public Map<String, String> altMsg() {
    return altMsg;
  }

  @Override
  public Map<String, String> linkMsg() {
    return linkMsg;
  }

  @Override
  public String toString() {
    return "LGSendMessageModel{"
         + "userIds=" + userIds + ", "
         + "templateId=" + templateId + ", "
         + "msg=" + msg + ", "
         + "subMsg=" + subMsg + ", "
         + "altMsg=" + altMsg + ", "
         + "linkMsg=" + linkMsg
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The comparison goes through the accessors of any LGSendMessageModel, not only this class, so
    // another subclass with equal fields also counts as equal.
    if (o instanceof LGSendMessageModel) {
      LGSendMessageModel that = (LGSendMessageModel) o;
      return (this.userIds.equals(that.userIds()))
           && (this.templateId.equals(that.templateId()))
           && (this.msg.equals(that.msg()))
           && (this.subMsg.equals(that.subMsg()))
           && (this.altMsg.equals(that.altMsg()))
           && (this.linkMsg.equals(that.linkMsg()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then xors in each field's hash in a fixed order; for example, the
    // first step gives 1000003 ^ userIds.hashCode(). Int overflow simply wraps, and the
    // constructor guarantees non-null fields, so no null checks are needed here.
    int h = 1;
    h *= 1000003;
    h ^= userIds.hashCode();
    h *= 1000003;
    h ^= templateId.hashCode();
    h *= 1000003;
    h ^= msg.hashCode();
    h *= 1000003;
    h ^= subMsg.hashCode();
    h *= 1000003;
    h ^= altMsg.hashCode();
    h *= 1000003;
    h ^= linkMsg.hashCode();
    return h;
  }

}
