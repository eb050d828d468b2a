/* STAND-IN for the app start-up object (nwart.o), written for NumStore: copies
 * .data from flash to RAM, zeroes .bss, then calls main. */
extern char _data_section_start_flash[], _data_section_start_ram[], _data_section_end_ram[];
extern char _bss_section_start_ram[], _bss_section_end_ram[];
int main(void);

void _start(void) {
  const char *from = _data_section_start_flash;
  for (char *to = _data_section_start_ram; to < _data_section_end_ram;) *to++ = *from++;
  for (char *to = _bss_section_start_ram; to < _bss_section_end_ram;) *to++ = 0;
  main();
}
