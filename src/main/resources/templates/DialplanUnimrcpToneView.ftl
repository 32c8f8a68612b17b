<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="dialplan" description="fax tone detection">
    <context name="${context!}">
      <extension name="${dst!}">
        <condition field="destination_number" expression="^.*$">
          <action application="tone_detect" data="fax 1100 r"/>
          <action application="park"/>
        </condition>
      </extension>
    </context>
  </section>
</document>
