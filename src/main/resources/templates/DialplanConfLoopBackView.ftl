<#include "features.ftl">
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="dialplan" description="conference loopback">
    <context name="${context!}">
      <extension name="${dst!}">
        <condition field="destination_number" expression="^.*$">
<#list ["park_timeout", "playback_delimiter"] + features as name>
          <action application="set" data="${name}=${(.vars[name])!}"/>
</#list>
          <action application="park"/>
        </condition>
      </extension>
    </context>
  </section>
</document>
