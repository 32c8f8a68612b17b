<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="dialplan" description="unknown DID">
    <context name="${context!}">
      <extension name="redirect">
        <condition field="destination_number" expression="^.*$">
          <action application="redirect" data="${redirectAddress!}"/>
        </condition>
      </extension>
    </context>
  </section>
</document>
