<#include "features.ftl">
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="dialplan" description="bridge to an existing dialog">
    <context name="${context!}">
      <extension name="${dst!}">
        <condition field="destination_number" expression="^.*$">
<#list features as name>
          <action application="set" data="${name}=${(.vars[name])!}"/>
</#list>
          <action application="set" data="bridge_result=${bridge!}"/>
        </condition>
      </extension>
    </context>
  </section>
</document>
